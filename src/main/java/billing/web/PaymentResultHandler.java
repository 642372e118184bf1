/*
 * Runnable that turns a result code string from the payment page into a billing broadcast and then
 * closes the payment activity. "1" maps to PAYMENT_UNKNOWN, "2" to OK with extra sent as the
 * purchase data, and "3" to USER_CANCELED.
 */
package billing.web;

import android.text.TextUtils;

import billing.util.BillingHelper;

import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.ui.ClientPaymentWebActivity;

/**
 * Maps a payment result code to a result broadcast and finishes the activity.
 */
public final class PaymentResultHandler implements Runnable {

    public final ClientPaymentWebActivity activity;
    public final String resultCode;
    public final String extra;

    public PaymentResultHandler(ClientPaymentWebActivity activity, String resultCode, String extra) {
        this.activity = activity;
        this.resultCode = resultCode;
        this.extra = extra;
    }

    @Override
    public void run() {
        // Any other string, null included, sends no broadcast but still finishes the activity
        // below.
        if (TextUtils.equals(resultCode, "1")) {
            // Result unknown
            BillingHelper.sendPaymentResult(activity, BillingResponseCode.PAYMENT_UNKNOWN);
        } else if (TextUtils.equals(resultCode, "2")) {
            // Success: pass the purchase data along
            BillingHelper.sendPaymentResult(activity, BillingResponseCode.OK, extra);
        } else if (TextUtils.equals(resultCode, "3")) {
            // Canceled
            BillingHelper.sendPaymentResult(activity, BillingResponseCode.USER_CANCELED);
        }
        // normalExit is set on every path, unrecognized codes included, before finish() is called.
        activity.normalExit = true;
        activity.finish();
    }
}

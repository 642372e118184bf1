/*
 * Result callback for the WebView payment path. Success shows the payment dialog, registers the
 * local receiver and opens ClientPaymentWebActivity with the data as payInfo; failure is posted to
 * the purchases listener.
 */
package billing;

import android.app.Activity;
import android.content.Intent;

import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.ui.ClientPaymentWebActivity;

import callback.ResultCallback;

/**
 * 通过WebView支付
 */
public final class WebPaymentCallback implements ResultCallback {

    public final BillingClient client;
    public final Activity activity;

    public WebPaymentCallback(BillingClient client, Activity activity) {
        this.client = client;
        this.activity = activity;
    }

    @Override
    public void onSuccess(String data) {
        // 显示支付弹窗
        client.showPaymentDialog();
        // Unlike the proxy path, no cashier steps are reported and no packageName extra is sent.
        client.registerLocalReceiver();
        Intent intent = new Intent(activity, ClientPaymentWebActivity.class);
        intent.putExtra("payInfo", data);
        activity.startActivity(intent);
    }

    @Override
    public void onFailure(int responseCode, String debugMessage) {
        BillingResult result = client.buildResult(responseCode, debugMessage);
        client.mainHandler.post(new PurchasesUpdatedDispatcher(client, result));
    }
}

/*
 * Invisible relay between the calling app and an external payment app. onCreate copies the
 * incoming intent's extras onto an intent built by BillingHelper.buildAppIntent and starts it for
 * request 100. onActivityResult turns the reply into one BillingResponseCode sent through
 * BillingHelper.sendPaymentResult, then finishes. normalExit records whether that reply path ran;
 * if the activity is destroyed without it, onDestroy reports PAYMENT_UNKNOWN.
 */
package com.xiaomi.billingclient.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import billing.BillingClient;
import billing.util.BillingHelper;

import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;

public class ProxyBillingActivity extends Activity {
    public final String tag = getClass().getSimpleName();
    public boolean normalExit;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity is being recreated, so it finishes instead of
        // starting the payment app again. normalExit is still false here, so onDestroy then
        // reports PAYMENT_UNKNOWN.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        Log.d(tag, "onCreate");
        // Steps 20 to 23 are reported to BillingClient at fixed points: entry, before building the
        // intent, after starting it, and on failure.
        trackStep(20);
        BillingHelper.setTransparentStatusBar(this);
        Intent originalIntent;
        if ((originalIntent = getIntent()) != null) {
            try {
                trackStep(21);
                Intent intent = BillingHelper.buildAppIntent(
                        "com.xiaomi.global.payment.PAYMENT",
                        "com.xiaomi.global.payment.PAYMENT_DISCOVER");
                // Falls back to the generic payment action when no activity resolves the intent
                // built above.
                if (!BillingHelper.canResolveIntent(this, intent)) {
                    intent.setAction("android.intent.action.PAYMENT");
                }
                intent.putExtra("flag", "developer");
                intent.putExtra("packageName", originalIntent.getStringExtra("packageName"));
                intent.putExtra("payInfo", originalIntent.getStringExtra("payInfo"));
                intent.putExtra("sdkVersionCode", 113);
                intent.putExtra("skuType", originalIntent.getStringExtra("skuType"));
                // putExtras runs last, so any extra in the original intent with the same key, such
                // as "flag" or "sdkVersionCode", overrides the value set just above.
                intent.putExtras(originalIntent.getExtras());
                startActivityForResult(intent, 100);
                trackStep(22);
            } catch (Exception e) {
                Log.d(tag, "start launch fail = " + e.getMessage());
                trackStep(23);

            }
        }
    }


    @Override
    public final void onResume() {
        // The window is non-focusable only while super.onResume runs and the immersive system UI
        // flags are applied; clearing the flag afterwards restores focus.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        super.onResume();
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only request 100 with result 200 and non-null data carries a reply. A backFlag of
        // "cancel" maps to USER_CANCELED; "payment" maps to OK with the purchase string, or to
        // PAYMENT_UNKNOWN when that string is blank.
        if (requestCode == 100 && resultCode == 200 && data != null) {
            String flag = data.getStringExtra("backFlag");
            Log.d(tag, "flag = " + flag);
            if (TextUtils.equals(flag, "cancel")) {
                BillingHelper.sendPaymentResult(this, BillingResponseCode.USER_CANCELED);
            } else if (TextUtils.equals(flag, "payment")) {
                String purchase = data.getStringExtra("purchase");
                if (BillingHelper.anyBlank(purchase)) {
                    BillingHelper.sendPaymentResult(this, BillingResponseCode.PAYMENT_UNKNOWN);
                } else {
                    BillingHelper.sendPaymentResult(this, BillingResponseCode.OK, purchase);
                }
            }
        }

        // Set on every path so that onDestroy, which runs after finish(), does not also send
        // PAYMENT_UNKNOWN.
        normalExit = true;
        finish();
    }

    @Override
    public final void onDestroy() {
        Log.d(tag, "onDestroy.mNormalExit == " + normalExit);
        if (!normalExit) {
            BillingHelper.sendPaymentResult(this, BillingResponseCode.PAYMENT_UNKNOWN);
        }
        super.onDestroy();
    }


    public final void trackStep(final int step) {
        BillingClient.Holder.INSTANCE.reportCashierStep(step);
    }
}

/*
 * Hosts the payment web page in an SdkWebView and connects it to native code. When a "payInfo"
 * extra is present, a PaymentInfoInjector is set as the load listener before loadUrl, so it is
 * already in place for the first load. Results from a screen started with request code 100 are
 * pushed into the page through JavaScript calls, and back presses with no web history left go to
 * onCancel. If the activity is destroyed while normalExit is still false, PAYMENT_UNKNOWN is
 * reported.
 */
package com.xiaomi.billingclient.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

import com.xiaomi.billingclient.R;
import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.web.SdkWebView;

import org.json.JSONObject;

import billing.util.BillingHelper;
import billing.web.PaymentInfoInjector;
import billing.web.PaymentResultHandler;

public class ClientPaymentWebActivity extends Activity {

    public final String TAG = "ClientPaymentWebActivity";
    public SdkWebView webView;
    public boolean normalExit;
    /**
     * Starts true; onCancel only posts a result while it stays true.
     */
    public boolean cancelable = true;

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        BillingHelper.setTransparentStatusBar(this);
        setContentView(R.layout.iap_activity_webview);
        webView = findViewById(R.id.web_view);

        String payInfo = getIntent().getStringExtra("payInfo");
        if (!TextUtils.isEmpty(payInfo)) {
            webView.setWebViewLoadListener(new PaymentInfoInjector(ClientPaymentWebActivity.this, payInfo));
        }
        webView.loadUrl("https://iap.billing.example");
    }

    public final void onCancel() {
        Log.d(TAG, "userCancel-cancelable = " + cancelable);
        if (cancelable) {
            // Posting to the web view queues PaymentResultHandler to run later on the UI thread
            // instead of inside the key event, passing "3" and an empty string.
            this.webView.post(new PaymentResultHandler(this, "3", ""));
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String resultData;
        if (requestCode == 100 && resultCode == 200) {
            if (!TextUtils.isEmpty(resultData = data.getStringExtra("bindInfo"))) {
                // Pass the value as a quoted JS string literal so it cannot break out of the call
                webView.evaluateJavascript("window.sendBindInfo(" + JSONObject.quote(resultData) + ")", null);
            }
        } else if (requestCode == 100 && resultCode == 300) {
            String type = data.getStringExtra("type");
            Log.d(TAG, "type == " + type);
            // String.valueOf turns a missing type into the text "null", and quote wraps it as a JS
            // string, so the page receives the string "null" rather than a bare identifier.
            webView.evaluateJavascript("window.backPaymentPage(" + JSONObject.quote(String.valueOf(type)) + ")", null);
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                onCancel();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onDestroy() {
        Log.d(TAG, "onDestroy.h5.mNormalExit == " + normalExit);
        if (!this.normalExit) {
            BillingHelper.sendPaymentResult(this, BillingResponseCode.PAYMENT_UNKNOWN);
        }
        super.onDestroy();
    }
}

package billing.web;

import android.view.View;
import android.webkit.WebView;

import callback.WebViewLoadListener;

import org.json.JSONObject;

import com.xiaomi.billingclient.ui.ClientPaymentWebActivity;

/**
 * Callback that injects payment info into the WebView once it is loaded.
 */
public final class PaymentInfoInjector implements WebViewLoadListener {

    public final ClientPaymentWebActivity activity;
    public final String paymentInfo;

    public PaymentInfoInjector(ClientPaymentWebActivity activity, String paymentInfo) {
        this.activity = activity;
        this.paymentInfo = paymentInfo;
    }

    @Override
    public void onLoaded() {
        // Posting runs the script on the WebView's thread. JSONObject.quote turns the info into an
        // escaped JavaScript string literal, so quotes inside it cannot end the call early.
        activity.webView.post(() -> activity.webView.evaluateJavascript(
                "window.paymentInfo(" + JSONObject.quote(paymentInfo) + ")", null));
    }

    @Override
    public void onError() {
        // Nothing to do on error.
    }
}

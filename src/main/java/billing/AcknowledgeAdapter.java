/*
 * Turns the web-page (H5) path's answer to an acknowledge request into a BillingResult and hands
 * it, with the app's AcknowledgePurchaseResponseListener, to the shared BillingClient's
 * main-thread handler. Success always carries OK and a fixed message; failure keeps the code and
 * message it received.
 */
package billing;

import com.xiaomi.billingclient.api.AcknowledgePurchaseResponseListener;
import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.api.BillingResult;

import callback.ResultCallback;

/**
 * 订单确认适配器 - 转换H5回调
 */
public final class AcknowledgeAdapter implements ResultCallback {

    public final AcknowledgePurchaseResponseListener listener;
    public final BillingClient billingClient;

    public AcknowledgeAdapter(BillingClient billingClient, AcknowledgePurchaseResponseListener listener) {
        this.billingClient = billingClient;
        this.listener = listener;
    }

    @Override
    public void onSuccess(String result) {
        BillingResult billingResult = billingClient.buildResult(BillingResponseCode.OK,
                "acknowledge purchase success");
        // Posting on mainHandler makes the listener run on the main looper, whatever thread the
        // page reported from.
        billingClient.mainHandler.post(new AcknowledgePostTask(listener, billingResult));
    }

    @Override
    public void onFailure(int code, String message) {
        BillingResult billingResult = billingClient.buildResult(code, message);
        BillingClient.postAcknowledge(billingClient, listener, billingResult);
    }
}

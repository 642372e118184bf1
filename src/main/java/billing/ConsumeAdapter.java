/*
 * Converts the web-page (H5) consume outcome into a BillingResult for the app's
 * ConsumeResponseListener, queued on the client's main handler. Success returns the token given at
 * construction with an OK result; failure keeps the received code and message.
 */
package billing;

import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.ConsumeResponseListener;

import callback.ResultCallback;

/**
 * 消耗订单适配器 - 转换H5回调
 */
public final class ConsumeAdapter implements ResultCallback {

    public final ConsumeResponseListener listener;
    public final String purchaseToken;
    public final BillingClient billingClient;

    public ConsumeAdapter(BillingClient billingClient, ConsumeResponseListener listener,
                          String purchaseToken) {
        this.billingClient = billingClient;
        this.listener = listener;
        this.purchaseToken = purchaseToken;
    }

    @Override
    public void onSuccess(String result) {
        BillingResult billingResult = billingClient.buildResult(BillingResponseCode.OK,
                "consume purchase success");
        billingClient.mainHandler.post(new ConsumePostTask(listener, billingResult, purchaseToken));
    }

    @Override
    public void onFailure(int code, String message) {
        BillingResult billingResult = billingClient.buildResult(code, message);
        // On failure the listener gets an empty token, not the one being consumed.
        BillingClient.postConsume(billingClient, listener, billingResult, "");
    }
}

/*
 * Receives the bound payment service's reply to an acknowledge request and forwards it, as a
 * BillingResult, to the app's listener on the main thread. onResponse reports a success cashier
 * step and builds an OK result; onResult reports a different step and passes the service's code
 * and message through unchanged.
 */
package billing;

import com.xiaomi.billingclient.api.AcknowledgePurchaseResponseListener;
import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.IBillingResultCallback;

/**
 * 确认处理器 - 接收插件回调
 */
public final class AcknowledgeHandler extends IBillingResultCallback.IBillingResultCallbackStub {

    public final AcknowledgePurchaseResponseListener listener;
    public final BillingClient billingClient;

    public AcknowledgeHandler(BillingClient billingClient,
                              AcknowledgePurchaseResponseListener listener) {
        this.billingClient = billingClient;
        this.listener = listener;
    }

    @Override
    public void onResponse(String result) {
        // The report call is made before the result is queued for the listener, in both branches.
        billingClient.reportCashierStep(26);
        BillingResult billingResult = billingClient.buildResult(BillingResponseCode.OK,
                "acknowledge purchase success");
        billingClient.mainHandler.post(new AcknowledgePostTask(listener, billingResult));
    }

    @Override
    public void onResult(int code, String message) {
        billingClient.reportCashierStep(27);
        BillingResult billingResult = billingClient.buildResult(code, message);
        BillingClient.postAcknowledge(billingClient, listener, billingResult);
    }
}

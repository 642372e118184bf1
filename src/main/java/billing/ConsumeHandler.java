/*
 * Receives the bound service's reply to a consume request and forwards it to the app's
 * ConsumeResponseListener on the main thread. Each branch first reports a cashier step, then
 * builds the result: OK with the stored purchase token on success, or the service's code and
 * message with an empty token on failure.
 */
package billing;

import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.ConsumeResponseListener;
import com.xiaomi.billingclient.IBillingResultCallback;

/**
 * 消耗订单响应处理 - 接收插件回调
 */
public final class ConsumeHandler extends IBillingResultCallback.IBillingResultCallbackStub {

    public final ConsumeResponseListener listener;
    public final String purchaseToken;
    public final BillingClient billingClient;

    public ConsumeHandler(BillingClient billingClient,
                          ConsumeResponseListener listener, String purchaseToken) {
        this.billingClient = billingClient;
        this.listener = listener;
        this.purchaseToken = purchaseToken;
    }

    @Override
    public void onResponse(String result) {
        // Steps 28 and 29 tell success and failure replies apart in the reports.
        billingClient.reportCashierStep(28);
        BillingResult billingResult = billingClient.buildResult(BillingResponseCode.OK,
                "consume purchase success");
        billingClient.mainHandler.post(new ConsumePostTask(listener, billingResult, purchaseToken));
    }

    @Override
    public void onResult(int code, String message) {
        billingClient.reportCashierStep(29);
        BillingResult billingResult = billingClient.buildResult(code, message);
        BillingClient.postConsume(billingClient, listener, billingResult, "");
    }
}

/*
 * Handles the payment-start result from the billing library. A response shows the payment dialog
 * and launches ProxyBillingActivity with the response as payInfo. A result code is reported as a
 * failure to the purchases listener.
 */
package billing;

import android.app.Activity;
import android.content.Intent;

import com.xiaomi.billingclient.IBillingResultCallback;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.ui.ProxyBillingActivity;

/**
 * Purchase 回调
 */
public final class ProxyPaymentCallback extends IBillingResultCallback.IBillingResultCallbackStub {

    public final BillingClient client;
    public final Activity activity;

    public ProxyPaymentCallback(BillingClient client, Activity activity) {
        this.client = client;
        this.activity = activity;
    }

    @Override
    public void onResponse(String response) {
        // 显示支付弹窗
        client.showPaymentDialog();

        client.reportCashierStep(15);
        // The local receiver is registered before startActivity, so it is already in place when
        // the launched activity runs.
        client.registerLocalReceiver();
        Intent intent = new Intent(activity, ProxyBillingActivity.class);
        intent.putExtra("packageName", activity.getPackageName());
        intent.putExtra("payInfo", response);
        activity.startActivity(intent);
    }

    @Override
    public void onResult(int responseCode, String debugMessage) {
        client.reportCashierStep(16);
        BillingResult result = client.buildResult(responseCode, debugMessage);
        // The result is delivered through mainHandler rather than directly on this callback's
        // thread.
        client.mainHandler.post(new PurchasesUpdatedDispatcher(client, result));
    }
}

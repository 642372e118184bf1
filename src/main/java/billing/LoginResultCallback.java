/*
 * Adapts the billing library's login result to a PurchaseQueryCallback: a response string goes
 * straight to onSuccess, and any result code counts as failure.
 */
package billing;

import android.util.Log;

import callback.PurchaseQueryCallback;
import com.xiaomi.billingclient.IBillingResultCallback;

/**
 * 登录结果回调
 */
public final class LoginResultCallback extends IBillingResultCallback.IBillingResultCallbackStub {

    public final PurchaseQueryCallback callback;
    public final BillingClient client;

    public LoginResultCallback(BillingClient client, PurchaseQueryCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onResponse(String response) {
        Log.d(client.tag, "doLogin：" + "onSuccess");
        callback.onSuccess(response);
    }

    /**
     * responseCode and debugMessage are dropped, so the callback only learns that login failed.
     */
    @Override
    public void onResult(int responseCode, String debugMessage) {
        Log.d(client.tag, "doLogin：" + "onFailure");
        callback.onFailure();
    }
}

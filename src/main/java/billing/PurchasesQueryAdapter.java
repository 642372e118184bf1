/*
 * Adapts the web-page (H5) purchase query result to the app's PurchasesResponseListener: success
 * parses the response JSON into purchases with an OK result, failure sends the received code and
 * message with an empty list. Both go through BillingClient.postPurchases, so the listener runs on
 * the main thread.
 */
package billing;

import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.PurchasesResponseListener;

import java.util.Collections;
import java.util.List;

import callback.ResultCallback;

/**
 * 订单查询适配器 - 转换H5回调
 */
public final class PurchasesQueryAdapter implements ResultCallback {

    public final PurchasesResponseListener listener;
    public final BillingClient billingClient;

    public PurchasesQueryAdapter(BillingClient billingClient, PurchasesResponseListener listener) {
        this.billingClient = billingClient;
        this.listener = listener;
    }

    @Override
    public void onSuccess(String result) {
        BillingResult billingResult = billingClient.buildResult(BillingResponseCode.OK,
                "query purchases success");
        // queryPurchasesH5 also calls this directly with "{purchases:[]}" when nothing is stored
        // locally.
        List<Purchase> purchases = BillingJsonParser.parsePurchases(result);
        BillingClient.postPurchases(billingClient, listener, billingResult, purchases);
    }

    @Override
    public void onFailure(int code, String message) {
        BillingResult billingResult = billingClient.buildResult(code, message);
        BillingClient.postPurchases(billingClient, listener, billingResult, Collections.emptyList());
    }
}

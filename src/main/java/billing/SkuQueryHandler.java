/*
 * Receives the store service's answer to a product query through the IBillingResultCallback stub
 * and forwards it to the SkuDetailsResponseListener. onResponse carries product data, while
 * onResult carries a code and a message. Each first reports a cashier step to the client, then
 * builds a BillingResult and calls postSkuDetails.
 */
package billing;

import com.xiaomi.billingclient.IBillingResultCallback;
import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;

/**
 * 查询商品详细信息回调
 */
public final class SkuQueryHandler extends IBillingResultCallback.IBillingResultCallbackStub {

    /**
     * Reports the steps, builds the results and is passed on to postSkuDetails.
     */
    public final BillingClient client;
    public final SkuDetailsResponseListener listener;

    public SkuQueryHandler(BillingClient client, SkuDetailsResponseListener listener) {
        this.client = client;
        this.listener = listener;
    }

    /**
     * Step 13 is reported first. A malformed response is still reported as code 0 with an empty
     * list.
     */
    @Override
    public void onResponse(String response) {
        client.reportCashierStep(13);
        // 发送回调
        BillingResult result = client.buildResult(BillingResponseCode.OK, "query sku success");
        BillingClient.postSkuDetails(client, listener, result, BillingJsonParser.parseSkuDetails(response));
    }

    /**
     * Step 14 is reported before the result is built. The listener gets the service's code and
     * message with an empty list.
     */
    @Override
    public void onResult(int responseCode, String debugMessage) {
        client.reportCashierStep(14);
        // 发送回调
        BillingResult result = client.buildResult(responseCode, debugMessage);
        // Collections.emptyList is immutable, so a listener that adds to this list throws
        // UnsupportedOperationException.
        BillingClient.postSkuDetails(client, listener, result, Collections.emptyList());
    }
}

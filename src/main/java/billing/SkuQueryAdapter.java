/*
 * Adapts a ResultCallback to the public SkuDetailsResponseListener. onSuccess parses the data
 * string into products and reports OK, while onFailure reports the given code and message. Both
 * build the BillingResult through the client and hand it to BillingClient.postSkuDetails, which
 * does the delivery.
 */
package billing;

import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;

import callback.ResultCallback;

/**
 * Turns a ResultCallback result into a SkuDetailsResponseListener call.
 */
public final class SkuQueryAdapter implements ResultCallback {

    /**
     * Used only to build results and passed on to postSkuDetails.
     */
    public final BillingClient client;
    public final SkuDetailsResponseListener listener;

    public SkuQueryAdapter(BillingClient client, SkuDetailsResponseListener listener) {
        this.client = client;
        this.listener = listener;
    }

    /**
     * Success always reports code 0; data that fails to parse yields an empty list rather than an
     * error code.
     */
    @Override
    public void onSuccess(String data) {
        // 发送回调
        BillingResult result = client.buildResult(BillingResponseCode.OK, "query sku success");
        BillingClient.postSkuDetails(client, listener, result, BillingJsonParser.parseSkuDetails(data));
    }

    /**
     * Failure passes an empty list, so the listener never receives null.
     */
    @Override
    public void onFailure(int responseCode, String message) {
        // 发送回调
        BillingResult result = client.buildResult(responseCode, message);
        // Collections.emptyList is immutable, so a listener that adds to this list throws
        // UnsupportedOperationException.
        BillingClient.postSkuDetails(client, listener, result, Collections.emptyList());
    }
}

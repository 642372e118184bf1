/*
 * Holds a consume result, its listener and the purchase token as a Runnable, so they can be posted
 * and delivered together.
 */
package billing;

import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.ConsumeResponseListener;

/**
 * 订单消耗结果分发器
 */
public final class ConsumePostTask implements Runnable {

    public final ConsumeResponseListener listener;
    public final BillingResult result;
    /**
     * Returned alongside the result so that the listener knows which purchase the result is about.
     */
    public final String purchaseToken;

    public ConsumePostTask(ConsumeResponseListener listener, BillingResult result, String purchaseToken) {
        this.listener = listener;
        this.result = result;
        this.purchaseToken = purchaseToken;
    }

    @Override
    public void run() {
        listener.onConsumeResponse(result, purchaseToken);
    }
}

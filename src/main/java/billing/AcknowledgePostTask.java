/*
 * Holds an acknowledge result and its listener as a Runnable, so the result can be posted to a
 * thread and delivered there unchanged.
 */
package billing;

import com.xiaomi.billingclient.api.AcknowledgePurchaseResponseListener;
import com.xiaomi.billingclient.api.BillingResult;

/**
 * 订单确认结果分发器
 */
public final class AcknowledgePostTask implements Runnable {

    public final AcknowledgePurchaseResponseListener listener;
    public final BillingResult result;

    public AcknowledgePostTask(AcknowledgePurchaseResponseListener listener, BillingResult result) {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public void run() {
        listener.onAcknowledgePurchaseResponse(result);
    }
}

/*
 * A Runnable that reports a purchase result, always with an empty purchase list, to the client's
 * current listener.
 */
package billing;

import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.PurchasesUpdatedListener;

import java.util.Collections;

/**
 * Purchase 回调分发器
 */
public final class PurchasesUpdatedDispatcher implements Runnable {

    public final BillingClient client;
    public final BillingResult result;

    public PurchasesUpdatedDispatcher(BillingClient client, BillingResult result) {
        this.client = client;
        this.result = result;
    }

    @Override
    public void run() {
        // The listener is read when the Runnable runs, not when it is built, so if the listener
        // was cleared in the meantime the result is dropped.
        PurchasesUpdatedListener listener = client.purchasesUpdatedListener;
        if (listener != null) {
            listener.onPurchasesUpdated(result, Collections.emptyList());
        }
    }
}

/*
 * Holds a purchases query result, its listener and the purchase list as a Runnable, so all three
 * can be posted and delivered later.
 */
package billing;

import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.PurchasesResponseListener;

import java.util.List;

/**
 * Purchases 查询结果分发器
 */
public final class PurchasesPostTask implements Runnable {

    public final PurchasesResponseListener listener;
    public final BillingResult result;
    /**
     * Handed to the listener as the same list object that the constructor received.
     */
    public final List<Purchase> purchases;

    public PurchasesPostTask(PurchasesResponseListener listener, BillingResult result, List<Purchase> purchases) {
        this.listener = listener;
        this.result = result;
        this.purchases = purchases;
    }

    @Override
    public void run() {
        listener.onQueryPurchasesResponse(result, purchases);
    }
}

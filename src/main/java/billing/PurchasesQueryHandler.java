/*
 * Receives the bound service's purchase query reply and forwards it to the app's
 * PurchasesResponseListener on the main thread through BillingClient.postPurchases. onResponse
 * reports a cashier step, parses the JSON into purchases and uses an OK result; onResult reports a
 * different step and passes the service's code and message with an empty list.
 */
package billing;

import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.PurchasesResponseListener;
import com.xiaomi.billingclient.IBillingResultCallback;

import java.util.Collections;
import java.util.List;

/**
 * 订单查询处理器 - 接收插件回调
 */
public final class PurchasesQueryHandler extends IBillingResultCallback.IBillingResultCallbackStub {

    public final PurchasesResponseListener listener;
    public final BillingClient billingClient;

    public PurchasesQueryHandler(BillingClient billingClient, PurchasesResponseListener listener) {
        this.billingClient = billingClient;
        this.listener = listener;
    }

    @Override
    public void onResponse(String result) {
        billingClient.reportCashierStep(24);
        BillingResult billingResult = billingClient.buildResult(BillingResponseCode.OK,
                "query purchases success");
        // Parsing is left to BillingJsonParser; this class adds no validation of its own.
        List<Purchase> purchases = BillingJsonParser.parsePurchases(result);
        BillingClient.postPurchases(billingClient, listener, billingResult, purchases);
    }

    @Override
    public void onResult(int code, String message) {
        billingClient.reportCashierStep(25);
        BillingResult billingResult = billingClient.buildResult(code, message);
        BillingClient.postPurchases(billingClient, listener, billingResult, Collections.emptyList());
    }
}

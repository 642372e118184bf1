/*
 * Drives one purchase round through the billing client and prints every result with its response
 * code and debug message. onCreate builds the client with a purchase listener and starts the
 * connection. The connection callback queries two in-app products and launches the billing flow
 * for the first one returned. Each purchase update then leads to a query of owned in-app
 * purchases. The billing field is set in onCreate before any callback can read it.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.api.BillingFlowParams;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.SkuDetails;
import com.xiaomi.billingclient.api.SkuDetailsParams;

/**
 * A host game's activity: connects, shows two products, buys the first and asks what the player
 * owns, printing every answer.
 */
public class ExampleGameActivity extends Activity {

    /**
     * Built once in onCreate; all callbacks below read it, so they rely on onCreate having run
     * first.
     */
    private BillingClient billing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is given at build time, so results of the flow launched in onConnected
        // arrive in onPurchasesUpdated.
        billing = BillingClient.newBuilder(this).setListener(this::onPurchasesUpdated).build();
        billing.startConnection(this::onConnected);
    }

    /**
     * The product query runs whatever code the connection reports, so a failed setup is printed
     * and the query still goes ahead.
     */
    private void onConnected(BillingResult result) {
        print("connected", result);
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP)
                .setSkusList(Arrays.asList("coins_100", "gems_500")).build();
        billing.querySkuDetailsAsync(params, (queryResult, products) -> {
            print("products", queryResult);
            for (SkuDetails product : products) {
                System.out.println("  " + product.getSku() + ": " + product.getTitle() + ", " + product.getPrice());
            }
            // An empty list, as every failed query gives here, skips the launch; otherwise only
            // the first product in the returned order is bought.
            if (!products.isEmpty()) {
                BillingFlowParams flow = BillingFlowParams.newBuilder().setSkuDetails(products.get(0)).build();
                print("launch " + products.get(0).getSku(), billing.launchBillingFlow(this, flow));
            }
        });
    }

    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        print("purchase update", result);
        printPurchases(purchases);
        // A PAYMENT_SHOW_DIALOG update is printed but ends here; only the other codes lead to a
        // query of owned purchases.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.PAYMENT_SHOW_DIALOG) {
            return;
        }
        billing.queryPurchasesAsync(BillingClient.SkuType.INAPP, (queryResult, owned) -> {
            print("owned purchases", queryResult);
            printPurchases(owned);
        });
    }

    private static void print(String what, BillingResult result) {
        System.out.println(what + ": code " + result.getResponseCode() + ", " + result.getDebugMessage());
    }

    private static void printPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            System.out.println("  " + purchase.getOrderId() + " " + purchase.getSkus() + " token " + purchase.getPurchaseToken());
        }
    }
}

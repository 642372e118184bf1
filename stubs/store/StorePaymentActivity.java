package store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import backend.BillingBackend;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store app's payment screen: answers 200 with backFlag "cancel", or, when the
 * test said the user pays, backFlag "payment" with the purchase the billing service records.
 */
public final class StorePaymentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Intent answer = new Intent().putExtra("backFlag", "cancel");
        try {
            // The new flow passes the sku itself; with older plugins it is in the service's payInfo.
            JSONObject order = intent.hasExtra("sku")
                    ? new JSONObject().put("sku", intent.getStringExtra("sku"))
                    .put("obfuscatedAccountId", intent.getStringExtra("obfuscatedAccountId"))
                    .put("obfuscatedProfileId", intent.getStringExtra("obfuscatedProfileId"))
                    : new JSONObject(intent.getStringExtra("payInfo"));
            String sku = order.optString("sku");
            BillingBackend backend = StoreApp.current.service.backend;
            if (StoreApp.current.userPays && backend.catalogue.containsKey(sku)) {
                JSONObject purchase = backend.purchase(intent.getStringExtra("packageName"), "order-" + (backend.purchases.size() + 1),
                        sku, order.optString("obfuscatedAccountId"), order.optString("obfuscatedProfileId"));
                answer.putExtra("backFlag", "payment").putExtra("purchase", purchase.toString());
            }
        } catch (JSONException e) {
            answer.putExtra("backFlag", "cancel");
        }
        setResult(200, answer);
        finish();
    }
}

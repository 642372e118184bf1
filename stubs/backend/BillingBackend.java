/*
 * Holds an in-memory catalogue of three products and a list of purchases, and builds the JSON that
 * the store service and page shadows return; nothing is kept between instances, so each new
 * backend starts with no purchases and purchase tokens and signatures restart at 1.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the billing server's data, which can't be had here: a small product catalogue and
 * the purchases made, in the JSON fields the library parses. The store service and the billing
 * web page stand-ins each answer from one of these.
 */
public final class BillingBackend {

    /** sku -> product. */
    public final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    /** Every purchase made, consumed ones included. */
    public final List<JSONObject> purchases = new ArrayList<>();

    public BillingBackend() {
        addProduct("coins_100", "inapp", "100 Coins", "0.99", 990000);
        addProduct("gems_500", "inapp", "500 Gems", "4.99", 4990000);
        addProduct("vip_monthly", "subs", "VIP Monthly", "2.99", 2990000);
    }

    public void addProduct(String sku, String type, String title, String price, long micros) {
        try {
            catalogue.put(sku, new JSONObject().put("sku", sku).put("type", type).put("title", title)
                    .put("description", title).put("price", "$" + price)
                    .put("priceAmountMicros", String.valueOf(micros)).put("priceCurrencyCode", "USD"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The known products among ids, of the type ("all" for any). */
    public JSONObject products(String type, List<String> ids) throws JSONException {
        JSONArray skus = new JSONArray();
        for (String id : ids) {
            JSONObject product = catalogue.get(id);
            if (product != null && ofType(product, type)) {
                skus.put(product);
            }
        }
        return new JSONObject().put("skus", skus);
    }

    /** Records a paid purchase of sku by the app packageName, and returns it. */
    public JSONObject purchase(String packageName, String orderId, String sku, String accountId, String profileId)
            throws JSONException {
        int n = purchases.size() + 1;
        String type = catalogue.get(sku).getString("type");
        JSONObject purchase = new JSONObject()
                .put("packageName", packageName).put("orderId", orderId).put("purchaseToken", "token-" + n)
                .put("purchaseState", 1).put("acknowledged", false).put("purchaseTime", String.valueOf(System.currentTimeMillis()))
                .put("quantity", 1).put("signature", "sig-" + n)
                .put("obfuscatedAccountId", accountId).put("obfuscatedProfileId", profileId)
                .put("autoRenewing", "subs".equals(type))
                .put("skus", new JSONArray().put(new JSONObject().put("id", sku))).put("type", type);
        purchases.add(purchase);
        return purchase;
    }

    /** The unconsumed purchases of the type, only those of the given orders unless orderIds is null. */
    public JSONObject owned(String type, List<String> orderIds) throws JSONException {
        JSONArray owned = new JSONArray();
        for (JSONObject purchase : purchases) {
            if (!purchase.optBoolean("consumed") && ofType(purchase, type)
                    && (orderIds == null || orderIds.contains(purchase.getString("orderId")))) {
                owned.put(purchase);
            }
        }
        return new JSONObject().put("purchases", owned);
    }

    /** Acknowledges or consumes the purchase with this token; false when no such purchase is owned. */
    public boolean finish(String token, boolean consume) throws JSONException {
        for (JSONObject purchase : purchases) {
            if (purchase.getString("purchaseToken").equals(token) && !purchase.optBoolean("consumed")) {
                purchase.put(consume ? "consumed" : "acknowledged", true);
                return true;
            }
        }
        return false;
    }

    private static boolean ofType(JSONObject item, String type) {
        return "all".equals(type) || item.optString("type").equals(type);
    }
}

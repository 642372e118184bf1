package store;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store app's billing service, which can't be had here: the server side of
 * IBillingManager. It reads each transaction as the library's proxy writes it and answers through
 * the IBillingResultCallback binder (1 onResponse, 2 onResult), from a small product catalogue and
 * the purchases made. A purchase is only made when StoreApp says the user paid.
 */
public final class StoreBillingService extends Binder {

    static final String DESCRIPTOR = "com.xiaomi.billingclient.IBillingManager";
    static final String CALLBACK_DESCRIPTOR = "com.xiaomi.billingclient.IBillingResultCallback";

    public int pluginVersion = 121;
    /** What queryDeviceInfo answers: subscription regions and the float-view config. */
    public String deviceConfig = "{\"subscribeRegionList\":[]}";
    /** sku -> product. */
    public final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    /** Every purchase made, consumed ones included. */
    public final List<JSONObject> purchases = new ArrayList<>();
    /** What sendDeveloperInfo received: {feature, json}. */
    public final List<String[]> requests = new ArrayList<>();
    /** What enableFloatView received. */
    public final List<String> floatViewUrls = new ArrayList<>();
    public final List<IBinder> listeners = new ArrayList<>();

    public StoreBillingService() {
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

    /** Records a paid purchase of sku by the app packageName, in the fields the library parses. */
    public JSONObject purchase(String packageName, String sku, String accountId, String profileId)
            throws JSONException {
        int n = purchases.size() + 1;
        JSONObject purchase = new JSONObject()
                .put("packageName", packageName).put("orderId", "order-" + n).put("purchaseToken", "token-" + n)
                .put("purchaseState", 1).put("acknowledged", false).put("purchaseTime", String.valueOf(System.currentTimeMillis()))
                .put("quantity", 1).put("signature", "sig-" + n)
                .put("obfuscatedAccountId", accountId).put("obfuscatedProfileId", profileId)
                .put("autoRenewing", "subs".equals(catalogue.get(sku).optString("type")))
                .put("skus", new JSONArray().put(new JSONObject().put("id", sku)))
                .put("type", catalogue.get(sku).optString("type"));
        purchases.add(purchase);
        return purchase;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < 2 || code > 12) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        try {
            switch (code) {
                case 2: // querySkuDetails(type, ids, callback)
                    querySkuDetails(data.readString(), data.createStringArrayList(), data.readStrongBinder());
                    break;
                case 3: // launchPurchaseFlow(sku, accountId, profileId, callback)
                    launchPurchaseFlow(data.readString(), data.readString(), data.readString(), data.readStrongBinder());
                    break;
                case 4: // queryPurchases(type, callback)
                    queryPurchases(data.readString(), data.readStrongBinder());
                    break;
                case 5: // acknowledgePurchase(token, callback)
                case 6: // consumePurchase(token, callback)
                    finishPurchase(code == 6, data.readString(), data.readStrongBinder());
                    break;
                case 7:
                    floatViewUrls.add(data.readString());
                    break;
                case 8: // getPluginVersionCode: the proxy sends its own version first
                    data.readInt();
                    reply.writeNoException();
                    reply.writeInt(pluginVersion);
                    return true;
                case 9:
                    requests.add(new String[]{data.readString(), data.readString()});
                    break;
                case 10:
                    listeners.add(data.readStrongBinder());
                    break;
                case 11:
                    listeners.remove(data.readStrongBinder());
                    break;
                default: // 12 queryDeviceInfo(unused, url, callback)
                    data.readString();
                    data.readString();
                    respond(data.readStrongBinder(), deviceConfig);
            }
        } catch (JSONException e) {
            reply.writeException(new IllegalStateException(e));
            return true;
        }
        reply.writeNoException();
        return true;
    }

    private void querySkuDetails(String type, List<String> ids, IBinder callback) throws JSONException, RemoteException {
        JSONArray skus = new JSONArray();
        for (String id : ids) {
            JSONObject product = catalogue.get(id);
            if (product != null && ofType(product, type)) {
                skus.put(product);
            }
        }
        respond(callback, new JSONObject().put("skus", skus).toString());
    }

    private void launchPurchaseFlow(String sku, String accountId, String profileId, IBinder callback)
            throws JSONException, RemoteException {
        if (!catalogue.containsKey(sku)) {
            fail(callback, 4, "Item is unavailable");
            return;
        }
        respond(callback, new JSONObject().put("sku", sku).put("obfuscatedAccountId", accountId)
                .put("obfuscatedProfileId", profileId).toString());
    }

    private void queryPurchases(String type, IBinder callback) throws JSONException, RemoteException {
        JSONArray owned = new JSONArray();
        for (JSONObject purchase : purchases) {
            if (!purchase.optBoolean("consumed") && ofType(purchase, type)) {
                owned.put(purchase);
            }
        }
        respond(callback, new JSONObject().put("purchases", owned).toString());
    }

    private void finishPurchase(boolean consume, String token, IBinder callback) throws JSONException, RemoteException {
        for (JSONObject purchase : purchases) {
            if (purchase.getString("purchaseToken").equals(token) && !purchase.optBoolean("consumed")) {
                purchase.put(consume ? "consumed" : "acknowledged", true);
                respond(callback, "{}");
                return;
            }
        }
        fail(callback, 8, "Item is not owned");
    }

    private static boolean ofType(JSONObject item, String type) {
        return "all".equals(type) || item.optString("type").equals(type);
    }

    private static void respond(IBinder callback, String response) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(CALLBACK_DESCRIPTOR);
        data.writeString(response);
        call(callback, 1, data);
    }

    private static void fail(IBinder callback, int code, String message) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(CALLBACK_DESCRIPTOR);
        data.writeInt(code);
        data.writeString(message);
        call(callback, 2, data);
    }

    private static void call(IBinder callback, int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            callback.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}

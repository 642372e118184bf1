/*
 * Answers the billing binder's transactions inside the calling thread: each callback is invoked
 * before the incoming transact returns, so results arrive synchronously here.
 */
package store;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import backend.BillingBackend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store app's billing service, which can't be had here: the server side of
 * IBillingManager. It reads each transaction as the library's proxy writes it and answers through
 * the IBillingResultCallback binder (1 onResponse, 2 onResult), from its BillingBackend. A purchase
 * is only made when StoreApp says the user paid.
 */
public final class StoreBillingService extends Binder {

    static final String DESCRIPTOR = "com.xiaomi.billingclient.IBillingManager";
    static final String CALLBACK_DESCRIPTOR = "com.xiaomi.billingclient.IBillingResultCallback";

    public final BillingBackend backend = new BillingBackend();
    /**
     * A fixed plugin version that tests may change, returned for every transaction 8 whatever
     * version the proxy sends.
     */
    public int pluginVersion = 121;
    /** What queryDeviceInfo answers: subscription regions and the float-view config. */
    public String deviceConfig = "{\"subscribeRegionList\":[]}";
    /** What sendDeveloperInfo received: {feature, json}. */
    public final List<String[]> requests = new ArrayList<>();
    /** What enableFloatView received. */
    public final List<String> floatViewUrls = new ArrayList<>();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes 1, 10, 11 and those above 12 get Binder's default handling, which answers only the
        // standard interface queries and otherwise returns false.
        if (code < 2 || code == 10 || code == 11 || code > 12) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        try {
            switch (code) {
                case 2: // querySkuDetails(type, ids, callback)
                    String type = data.readString();
                    List<String> ids = data.createStringArrayList();
                    respond(data.readStrongBinder(), backend.products(type, ids).toString());
                    break;
                case 3: // launchPurchaseFlow(sku, accountId, profileId, callback)
                    launchPurchaseFlow(data.readString(), data.readString(), data.readString(), data.readStrongBinder());
                    break;
                case 4: // queryPurchases(type, callback)
                    String owned = backend.owned(data.readString(), null).toString();
                    respond(data.readStrongBinder(), owned);
                    break;
                case 5: // acknowledgePurchase(token, callback)
                case 6: // consumePurchase(token, callback)
                    if (backend.finish(data.readString(), code == 6)) {
                        respond(data.readStrongBinder(), "{}");
                    } else {
                        fail(data.readStrongBinder(), 8, "Item is not owned");
                    }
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

    private void launchPurchaseFlow(String sku, String accountId, String profileId, IBinder callback)
            throws JSONException, RemoteException {
        if (!backend.catalogue.containsKey(sku)) {
            fail(callback, 4, "Item is unavailable");
            return;
        }
        // No purchase is recorded here; the callback only gets the sku and ids back, so any
        // purchase has to be added to the backend separately.
        respond(callback, new JSONObject().put("sku", sku).put("obfuscatedAccountId", accountId)
                .put("obfuscatedProfileId", profileId).toString());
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

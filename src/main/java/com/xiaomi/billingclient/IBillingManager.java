/*
 * Defines the binder interface an app uses to call a billing service in another process, along
 * with the client-side plumbing for it. asInterface turns an IBinder into an IBillingManager,
 * giving either an object attached in this process or a proxy. Each proxy method writes a
 * descriptor token and its arguments into a Parcel, makes a waiting transact call under that
 * method's transaction number, rethrows any exception the remote side reported, and recycles both
 * parcels. Results mostly come back later through the IBillingResultCallback that was passed in,
 * whose binder travels inside the same parcel. Only getPluginVersionCode reads a value straight
 * from the reply.
 */
package com.xiaomi.billingclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IBillingManager extends IInterface {
    /**
     * The return type is void, so the outcome reaches the caller only through callback, which the
     * proxy sends as a binder the service can call back into.
     */
    void acknowledgePurchase(String purchaseToken, IBillingResultCallback callback) throws RemoteException;

    void consumePurchase(String purchaseToken, IBillingResultCallback callback) throws RemoteException;

    void enableFloatView(String webHookUrl) throws RemoteException;

    /**
     * This is the only method whose answer is read from the reply parcel. The proxy also sends its
     * own version code with the request.
     */
    int getPluginVersionCode() throws RemoteException;

    void launchPurchaseFlow(String sku, String obfuscatedAccountId, String obfuscatedProfileId, IBillingResultCallback callback) throws RemoteException;

    void queryDeviceInfo(String configPath, IBillingResultCallback callback) throws RemoteException;

    void queryPurchases(String skuType, IBillingResultCallback callback) throws RemoteException;

    void querySkuDetails(String skuType, List<String> skuList, IBillingResultCallback callback) throws RemoteException;

    void registerListener(IBillingResultCallback callback) throws RemoteException;

    /**
     * Takes no callback, and the reply parcel is checked only for an exception.
     */
    void sendDeveloperInfo(String feature, String json) throws RemoteException;

    void unregisterListener(IBillingResultCallback callback) throws RemoteException;

    /**
     * Holds the descriptor and the transaction numbers that the proxy writes, along with the
     * asInterface factory.
     */
    public abstract class IBillingManagerStub extends Binder implements IBillingManager {
        /**
         * A transaction number picks the remote method, so each proxy call depends on its number
         * matching the one the service dispatches on. The eleven values cover 2 to 12 with no
         * repeats, and none of them uses 1.
         */
        private static final int TRANSACTION_acknowledgePurchase = 5;
        /**
         * Written first into every request by writeInterfaceToken. A receiver that calls
         * enforceInterface rejects a request whose token differs from this string.
         */
        private static final String DESCRIPTOR = "com.xiaomi.billingclient.IBillingManager";
        static final int TRANSACTION_registerListener = 10;
        static final int TRANSACTION_unregisterListener = 11;
        static final int TRANSACTION_queryDeviceInfo = 12;
        private static final int TRANSACTION_consumePurchase = 6;
        private static final int TRANSACTION_enableFloatView = 7;
        private static final int TRANSACTION_getPluginVersionCode = 8;
        private static final int TRANSACTION_launchPurchaseFlow = 3;
        private static final int TRANSACTION_queryPurchases = 4;
        static final int TRANSACTION_querySkuDetails = 2;
        private static final int TRANSACTION_sendDeveloperInfo = 9;

        /**
         * Returns the binder's own IBillingManager when it is one in this process, otherwise a
         * proxy that sends every call through the binder.
         */
        public static IBillingManager asInterface(IBinder binder) {
            // A null binder gives null rather than a proxy, so callers must check the result
            // before using it.
            if (binder == null) {
                return null;
            }
            // queryLocalInterface returns an object only when one was attached under DESCRIPTOR in
            // this process. In that case calls go straight to it and skip parceling.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IBillingManager) {
                return (IBillingManager) local;
            }
            // Otherwise a new proxy wraps the binder on every call; nothing is cached.
            return new IBillingManagerProxy(binder);
        }

        /**
         * Client-side IBillingManager that turns each call into exactly one binder transaction on
         * remote.
         */
        public static final class IBillingManagerProxy
                implements IBillingManager {
            /**
             * Every transaction goes to this binder, and asBinder hands back this same object.
             */
            public IBinder remote;

            public IBillingManagerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void querySkuDetails(String skuType, List<String> skuList, IBillingResultCallback callback) throws RemoteException {
                // Parcels come from a shared pool through obtain and must be returned with
                // recycle. The finally block does this even when the cast, transact or
                // readException throws.
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The write order must match the order in which the service reads: token, sku
                    // type, sku list, then the callback binder.
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(skuType);
                    parcel.writeStringList(skuList);
                    // The cast means callback must be an IBillingResultCallbackStub or null. Any
                    // other IBillingResultCallback implementation throws ClassCastException before
                    // transact runs, and the parcels are still recycled.
                    parcel.writeStrongBinder((IBillingResultCallback.IBillingResultCallbackStub) callback);
                    // Flag 0 makes this a two-way call, so the calling thread waits until the
                    // service has written the reply.
                    this.remote.transact(TRANSACTION_querySkuDetails, parcel, reply, 0);
                    // If the service wrote an exception into the reply instead of the no-exception
                    // marker, it is rethrown here in the caller.
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void launchPurchaseFlow(String sku, String obfuscatedAccountId, String obfuscatedProfileId, IBillingResultCallback callback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    // The three strings are read by position on the other side, so swapping the
                    // two id arguments here would swap them remotely too.
                    parcel.writeString(sku);
                    parcel.writeString(obfuscatedAccountId);
                    parcel.writeString(obfuscatedProfileId);
                    parcel.writeStrongBinder((IBillingResultCallback.IBillingResultCallbackStub) callback);
                    this.remote.transact(TRANSACTION_launchPurchaseFlow, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void queryPurchases(String skuType, IBillingResultCallback callback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(skuType);
                    parcel.writeStrongBinder((IBillingResultCallback.IBillingResultCallbackStub) callback);
                    this.remote.transact(TRANSACTION_queryPurchases, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void acknowledgePurchase(String purchaseToken, IBillingResultCallback callback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(purchaseToken);
                    parcel.writeStrongBinder((IBillingResultCallback.IBillingResultCallbackStub) callback);
                    this.remote.transact(TRANSACTION_acknowledgePurchase, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void consumePurchase(String purchaseToken, IBillingResultCallback callback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(purchaseToken);
                    parcel.writeStrongBinder((IBillingResultCallback.IBillingResultCallbackStub) callback);
                    this.remote.transact(TRANSACTION_consumePurchase, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void enableFloatView(String webHookUrl) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    // Only the webhook string is sent, and no callback goes with it.
                    parcel.writeString(webHookUrl);
                    this.remote.transact(TRANSACTION_enableFloatView, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final int getPluginVersionCode() throws RemoteException {
                // The proxy's own version code is sent as the single int argument. The same
                // number, 113, is the threshold that BillingClient.launchBillingFlow compares
                // pluginVersion against.
                int sdkVersionCode = 113;
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(sdkVersionCode);
                    this.remote.transact(TRANSACTION_getPluginVersionCode, parcel, reply, 0);
                    reply.readException();
                    // readException must run before readInt because the reply starts with the
                    // exception marker. The int that follows it is the method's result.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void sendDeveloperInfo(String feature, String json) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(feature);
                    parcel.writeString(json);
                    this.remote.transact(TRANSACTION_sendDeveloperInfo, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void registerListener(IBillingResultCallback callback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    // Only the callback binder is sent. Passing the same stub object to
                    // unregisterListener sends the same binder, so the service sees one identity
                    // for both calls.
                    parcel.writeStrongBinder((IBillingResultCallback.IBillingResultCallbackStub) callback);
                    this.remote.transact(TRANSACTION_registerListener, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void unregisterListener(IBillingResultCallback callback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeStrongBinder((IBillingResultCallback.IBillingResultCallbackStub) callback);
                    this.remote.transact(TRANSACTION_unregisterListener, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void queryDeviceInfo(String configPath, IBillingResultCallback callback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    // A null string goes ahead of configPath, so the request carries two strings
                    // before the callback. Removing this write would move configPath into the
                    // first string slot.
                    parcel.writeString(null);
                    parcel.writeString(configPath);
                    parcel.writeStrongBinder((IBillingResultCallback.IBillingResultCallbackStub) callback);
                    this.remote.transact(TRANSACTION_queryDeviceInfo, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}

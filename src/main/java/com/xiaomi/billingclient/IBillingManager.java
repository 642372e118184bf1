package com.xiaomi.billingclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder contract for the billing service. Only getPluginVersionCode returns a value directly. The
 * other calls that take an IBillingResultCallback send it as a binder object, and their results
 * arrive through it later.
 */
public interface IBillingManager extends IInterface {
    void acknowledgePurchase(String str, IBillingResultCallback iBillingResultCallback) throws RemoteException;

    void consumePurchase(String str, IBillingResultCallback iBillingResultCallback) throws RemoteException;

    void enableFloatView(String str) throws RemoteException;

    int getPluginVersionCode() throws RemoteException;

    void launchPurchaseFlow(String str, String str2, String str3, IBillingResultCallback iBillingResultCallback) throws RemoteException;

    void queryDeviceInfo(String str, IBillingResultCallback iBillingResultCallback) throws RemoteException;

    void queryPurchases(String str, IBillingResultCallback iBillingResultCallback) throws RemoteException;

    void querySkuDetails(String str, List<String> list, IBillingResultCallback iBillingResultCallback) throws RemoteException;

    void registerListener(IBillingResultCallback iBillingResultCallback) throws RemoteException;

    void sendDeveloperInfo(String str, String str2) throws RemoteException;

    void unregisterListener(IBillingResultCallback iBillingResultCallback) throws RemoteException;

    /**
     * Holds the descriptor and the transaction codes the proxy sends. The codes run from 2 to 12.
     * Each must equal the code the service dispatches on for that method, and no two methods may
     * share one.
     */
    public abstract class IBillingManagerStub extends Binder implements IBillingManager {
        private static final int TRANSACTION_acknowledgePurchase = 5;
        /**
         * This string is written as the interface token at the start of every request, and the
         * receiving side checks it. It must match the service's descriptor exactly, or every call
         * is rejected.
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

        public static int defaultImplState;

        /**
         * Returns the binder's own IBillingManager when it is one in this process, otherwise a
         * proxy that sends every call through the binder.
         */
        public static IBillingManager asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IBillingManager) {
                return (IBillingManager) local;
            }
            return new IBillingManagerProxy(iBinder);
        }

        /**
         * Client-side proxy that packs arguments into a Parcel in a fixed order and calls transact
         * on the remote binder. Flags 0 make each call synchronous, so the calling thread blocks
         * until the service replies.
         */
        public static final class IBillingManagerProxy
                implements IBillingManager {
            public IBinder remote;

            public IBillingManagerProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void querySkuDetails(String string2, List<String> list, IBillingResultCallback iBillingResultCallback) throws RemoteException {
                // Both parcels come from the shared pool and go back in the finally block, even
                // when transact or readException throws. Neither may be touched after recycle.
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(string2);
                    // writeStringList writes a count followed by each string. A null list is
                    // written as a null marker rather than an empty list.
                    parcel.writeStringList(list);
                    // Because of the cast, the callback must be an IBillingResultCallbackStub or
                    // null. Any other implementation fails with ClassCastException before anything
                    // is sent.
                    parcel.writeStrongBinder((IBillingResultCallback.IBillingResultCallbackStub) iBillingResultCallback);
                    if (!this.remote.transact(TRANSACTION_querySkuDetails, parcel, parcel2, 0)) {
                        int fallback = IBillingManagerStub.defaultImplState;
                    }
                    // This rethrows an exception the service wrote into the reply, so a remote
                    // failure surfaces here instead of passing unnoticed.
                    parcel2.readException();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void launchPurchaseFlow(String string2, String string3, String string4, IBillingResultCallback iBillingResultCallback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(string2);
                    parcel.writeString(string3);
                    parcel.writeString(string4);
                    parcel.writeStrongBinder((IBillingResultCallback.IBillingResultCallbackStub) iBillingResultCallback);
                    if (!this.remote.transact(TRANSACTION_launchPurchaseFlow, parcel, parcel2, 0)) {
                        int fallback = IBillingManagerStub.defaultImplState;
                    }
                    parcel2.readException();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void queryPurchases(String string2, IBillingResultCallback iBillingResultCallback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(string2);
                    parcel.writeStrongBinder((IBillingResultCallback.IBillingResultCallbackStub) iBillingResultCallback);
                    if (!this.remote.transact(TRANSACTION_queryPurchases, parcel, parcel2, 0)) {
                        int fallback = IBillingManagerStub.defaultImplState;
                    }
                    parcel2.readException();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void acknowledgePurchase(String string2, IBillingResultCallback iBillingResultCallback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(string2);
                    parcel.writeStrongBinder((IBillingResultCallback.IBillingResultCallbackStub) iBillingResultCallback);
                    if (!this.remote.transact(TRANSACTION_acknowledgePurchase, parcel, parcel2, 0)) {
                        int fallback = IBillingManagerStub.defaultImplState;
                    }
                    parcel2.readException();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void consumePurchase(String string2, IBillingResultCallback iBillingResultCallback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(string2);
                    parcel.writeStrongBinder((IBillingResultCallback.IBillingResultCallbackStub) iBillingResultCallback);
                    if (!this.remote.transact(TRANSACTION_consumePurchase, parcel, parcel2, 0)) {
                        int fallback = IBillingManagerStub.defaultImplState;
                    }
                    parcel2.readException();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void enableFloatView(String string2) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(string2);
                    if (!this.remote.transact(TRANSACTION_enableFloatView, parcel, parcel2, 0)) {
                        int fallback = IBillingManagerStub.defaultImplState;
                    }
                    parcel2.readException();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final int getPluginVersionCode() throws RemoteException {
                int n = 113;
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(n);
                    if (!this.remote.transact(TRANSACTION_getPluginVersionCode, parcel, parcel2, 0)) {
                        int fallback = IBillingManagerStub.defaultImplState;
                    }
                    parcel2.readException();
                    // The reply holds the exception header first and the version code after it.
                    // readException must therefore run before readInt.
                    return parcel2.readInt();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void sendDeveloperInfo(String string2, String string3) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(string2);
                    parcel.writeString(string3);
                    if (!this.remote.transact(TRANSACTION_sendDeveloperInfo, parcel, parcel2, 0)) {
                        int fallback = IBillingManagerStub.defaultImplState;
                    }
                    parcel2.readException();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void registerListener(IBillingResultCallback iBillingResultCallback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeStrongBinder((IBillingResultCallback.IBillingResultCallbackStub) iBillingResultCallback);
                    if (!this.remote.transact(TRANSACTION_registerListener, parcel, parcel2, 0)) {
                        int fallback = IBillingManagerStub.defaultImplState;
                    }
                    parcel2.readException();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void unregisterListener(IBillingResultCallback iBillingResultCallback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeStrongBinder((IBillingResultCallback.IBillingResultCallbackStub) iBillingResultCallback);
                    if (!this.remote.transact(TRANSACTION_unregisterListener, parcel, parcel2, 0)) {
                        int fallback = IBillingManagerStub.defaultImplState;
                    }
                    parcel2.readException();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void queryDeviceInfo(String string2, IBillingResultCallback iBillingResultCallback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(null);
                    parcel.writeString(string2);
                    parcel.writeStrongBinder((IBillingResultCallback.IBillingResultCallbackStub) iBillingResultCallback);
                    if (!this.remote.transact(TRANSACTION_queryDeviceInfo, parcel, parcel2, 0)) {
                        int fallback = IBillingManagerStub.defaultImplState;
                    }
                    parcel2.readException();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}

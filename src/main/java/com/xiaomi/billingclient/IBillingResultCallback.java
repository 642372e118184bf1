package com.xiaomi.billingclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBillingResultCallback extends IInterface {
    void onResponse(String str) throws RemoteException;

    void onResult(int i, String str) throws RemoteException;

    /**
     * Receiving end of the callback. It runs onResponse or onResult in this process when the
     * service transacts on it.
     */
    abstract class IBillingResultCallbackStub extends Binder implements IBillingResultCallback {
        private static final String DESCRIPTOR = "com.xiaomi.billingclient.IBillingResultCallback";

        /**
         * attachInterface lets queryLocalInterface return this object directly to callers in the
         * same process.
         */
        public IBillingResultCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public final IBinder asBinder() {
            return this;
        }

        @Override
        public final boolean onTransact(int n, Parcel parcel, Parcel parcel2, int n2) throws RemoteException {
            String string2 = DESCRIPTOR;
            if (n != 1) {
                if (n != 2) {
                    // 0x5f4e5446 is IBinder.INTERFACE_TRANSACTION. It is answered with the
                    // descriptor alone, without an interface check.
                    if (n != 0x5f4e5446) {
                        return super.onTransact(n, parcel, parcel2, n2);
                    }
                    parcel2.writeString(string2);
                    return true;
                }
                parcel.enforceInterface(string2);
                // The fields are read in the order they were written: the int first, then the
                // string.
                this.onResult(parcel.readInt(), parcel.readString());
                parcel2.writeNoException();
                return true;
            }
            parcel.enforceInterface(string2);
            this.onResponse(parcel.readString());
            parcel2.writeNoException();
            return true;
        }
    }
}

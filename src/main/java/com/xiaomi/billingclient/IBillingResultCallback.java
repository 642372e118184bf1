/*
 * Lets a billing service call back into the app. The app subclasses IBillingResultCallbackStub,
 * passes the instance through an IBillingManager call, and the service's transactions arrive in
 * onTransact. Transaction 1 carries one string for onResponse, and transaction 2 carries an int
 * followed by a string for onResult. Both check the descriptor token first and write a
 * no-exception marker after the call returns.
 */
package com.xiaomi.billingclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBillingResultCallback extends IInterface {
    void onResponse(String response) throws RemoteException;

    void onResult(int code, String message) throws RemoteException;

    abstract class IBillingResultCallbackStub extends Binder implements IBillingResultCallback {
        private static final String DESCRIPTOR = "com.xiaomi.billingclient.IBillingResultCallback";

        public IBillingResultCallbackStub() {
            // Attaching under DESCRIPTOR lets queryLocalInterface in this process return the stub
            // itself.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public final IBinder asBinder() {
            return this;
        }

        @Override
        public final boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                if (code != 2) {
                    // IBinder.INTERFACE_TRANSACTION is answered with the descriptor alone, without
                    // an interface check.
                    if (code != IBinder.INTERFACE_TRANSACTION) {
                        return super.onTransact(code, parcel, reply, flags);
                    }
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                parcel.enforceInterface(DESCRIPTOR);
                // Arguments are read in the order they were written: the int code, then the
                // message. The callback runs on the binder thread that delivered the transaction,
                // not on the main thread.
                this.onResult(parcel.readInt(), parcel.readString());
                reply.writeNoException();
                return true;
            }
            parcel.enforceInterface(DESCRIPTOR);
            this.onResponse(parcel.readString());
            reply.writeNoException();
            return true;
        }
    }
}

/*
 * Carries progress calls from SafeBrowsingService back to each client. A client extends Stub and
 * passes it to registerCallback. The service wraps the received binder with asInterface and gets a
 * Proxy, which writes state and then progress into a parcel and sends it without waiting.
 * Stub.onTransact reads the two ints in the same order and calls onProgress.
 */
package com.telteno.ms.browserhistory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callback that SafeBrowsingService calls with the progress of its browser-history check,
 * written as aidl would make it. The call is oneway: the service does not wait for the client.
 */
public interface ISafeBrowsingServiceCallback extends IInterface {

    /**
     * @param state 0 while the history is being checked, 1 when the check is done
     * @param progress percent of the history items checked
     */
    void onProgress(int state, int progress) throws RemoteException;

    abstract class Stub extends Binder implements ISafeBrowsingServiceCallback {
        private static final String DESCRIPTOR = "com.telteno.ms.browserhistory.ISafeBrowsingServiceCallback";
        static final int TRANSACTION_onProgress = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISafeBrowsingServiceCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISafeBrowsingServiceCallback) {
                return (ISafeBrowsingServiceCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // A oneway call has no reply parcel, so this branch writes nothing back.
            if (code == TRANSACTION_onProgress) {
                data.enforceInterface(DESCRIPTOR);
                int state = data.readInt();
                // Read in the order the Proxy wrote them: state first, then progress.
                int progress = data.readInt();
                onProgress(state, progress);
                return true;
            } else if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static final class Proxy implements ISafeBrowsingServiceCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onProgress(int state, int progress) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    data.writeInt(progress);
                    // FLAG_ONEWAY returns once the call is queued, so a slow client cannot hold up
                    // the service's check; the reply is null because none comes back.
                    remote.transact(TRANSACTION_onProgress, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}

/*
 * Binder plumbing for a single call, consumeClearBrowsingHistoryFlag. The service side extends
 * Stub and implements the method, and clients turn an IBinder into the interface through
 * asInterface. Across processes, Proxy writes the interface token, sends the transaction and reads
 * back an exception header and an int. Stub.onTransact checks the token, runs the method and
 * writes those same two items, so the descriptor and the transaction code must agree on both ends.
 */
package com.telteno.ms.settings;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of ApplicationSettingsService, written as aidl would make it.
 */
public interface IApplicationSettings extends IInterface {

    boolean consumeClearBrowsingHistoryFlag() throws RemoteException;

    abstract class Stub extends Binder implements IApplicationSettings {
        private static final String DESCRIPTOR = "com.telteno.ms.settings.IApplicationSettings";
        static final int TRANSACTION_consumeClearBrowsingHistoryFlag = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IApplicationSettings asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Within the same process queryLocalInterface returns the Stub itself, so calls go
            // straight to it without any parceling.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IApplicationSettings) {
                return (IApplicationSettings) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_consumeClearBrowsingHistoryFlag) {
                // enforceInterface rejects a parcel whose token differs from DESCRIPTOR by
                // throwing a SecurityException.
                data.enforceInterface(DESCRIPTOR);
                boolean result = consumeClearBrowsingHistoryFlag();
                reply.writeNoException();
                // The boolean crosses as an int, 1 or 0, and Proxy reads any non-zero value as
                // true.
                reply.writeInt(result ? 1 : 0);
                return true;
            } else if (code == INTERFACE_TRANSACTION) {
                // INTERFACE_TRANSACTION lets a caller ask the binder for its descriptor.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static final class Proxy implements IApplicationSettings {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean consumeClearBrowsingHistoryFlag() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_consumeClearBrowsingHistoryFlag, data, reply, 0);
                    // readException rethrows any exception the remote side reported, before the
                    // result is read.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

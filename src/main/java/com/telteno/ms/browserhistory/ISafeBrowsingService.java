/*
 * Carries three calls between SafeBrowsingService and its clients over Binder. The service side
 * extends Stub, whose onTransact unpacks each incoming Parcel by transaction code and calls the
 * matching method. Clients get an ISafeBrowsingService from asInterface. In the same process that
 * is the service object itself; otherwise it is a Proxy that packs the arguments and waits for the
 * reply. Both sides must agree on the descriptor, the codes and the order in which values are
 * written and read.
 */
package com.telteno.ms.browserhistory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The binder interface of SafeBrowsingService, written as aidl would make it.
 */
public interface ISafeBrowsingService extends IInterface {

    /** Adds a client that hears of the progress of the history check. */
    void registerCallback(ISafeBrowsingServiceCallback callback) throws RemoteException;

    void unregisterCallback(ISafeBrowsingServiceCallback callback) throws RemoteException;

    /** The installed browsers whose history the service checks. */
    List<String> getAllowedPackages() throws RemoteException;

    abstract class Stub extends Binder implements ISafeBrowsingService {
        /**
         * Written first into every request and checked by enforceInterface, so a parcel meant for
         * another interface is rejected.
         */
        private static final String DESCRIPTOR = "com.telteno.ms.browserhistory.ISafeBrowsingService";
        /**
         * The codes are positional: reordering them on one side only would make a call run a
         * different method.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getAllowedPackages = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISafeBrowsingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process the binder is the Stub itself, so calls go straight to it
            // without parceling.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISafeBrowsingService) {
                return (ISafeBrowsingService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    registerCallback(ISafeBrowsingServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    // Writes the no-exception marker that the Proxy's readException consumes
                    // before it reads any result.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(ISafeBrowsingServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAllowedPackages: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> result = getAllowedPackages();
                    reply.writeNoException();
                    // Written after the marker to match the Proxy, which reads the exception
                    // status first and then the list.
                    reply.writeStringList(result);
                    return true;
                }
                // Answers the framework's descriptor query, which carries no interface token to
                // check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class Proxy implements ISafeBrowsingService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(ISafeBrowsingServiceCallback callback) throws RemoteException {
                transactCallback(TRANSACTION_registerCallback, callback);
            }

            @Override
            public void unregisterCallback(ISafeBrowsingServiceCallback callback) throws RemoteException {
                transactCallback(TRANSACTION_unregisterCallback, callback);
            }

            /**
             * Both callback methods send the same layout, a token and the callback's binder, and
             * differ only in code. A null callback goes as a null binder, which asInterface on the
             * service side turns back into null.
             */
            private void transactCallback(int code, ISafeBrowsingServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception the service recorded in the reply; the finally returns
                    // both parcels to the pool whether or not it throws.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<String> getAllowedPackages() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getAllowedPackages, data, reply, 0);
                    reply.readException();
                    // Builds a new list from the reply, or null if the service wrote a null list.
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

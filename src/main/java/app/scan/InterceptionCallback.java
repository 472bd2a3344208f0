/*
 * Defines a Binder interface with one oneway call that carries a package name, together with the
 * usual Stub and Proxy pair. In the receiving process, a Stub subclass implements onEnforced, and
 * onTransact unpacks the string from the parcel. In the calling process, asInterface wraps a
 * remote binder in a Proxy, which writes the descriptor token and the string and sends them
 * without waiting for a reply. Both sides must use the same descriptor and transaction code.
 */
package app.scan;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callback that hears when an interception rule acted on an app, written as aidl would make
 * it. The call is oneway: the caller does not wait for the client.
 */
public interface InterceptionCallback extends IInterface {

    /** A rule acted on the app with the given package name. */
    void onEnforced(String packageName) throws RemoteException;

    abstract class Stub extends Binder implements InterceptionCallback {
        private static final String DESCRIPTOR = "com.telteno.activitymonitor.IInterceptionCallback";
        static final int TRANSACTION_onEnforced = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static InterceptionCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // When the binder lives in this process, queryLocalInterface returns the Stub itself
            // and calls go directly, with no parceling. Otherwise a Proxy is made.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof InterceptionCallback) {
                return (InterceptionCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onEnforced) {
                // Throws SecurityException when the token written by the caller differs from
                // DESCRIPTOR. Nothing is written to reply, because the call is oneway.
                data.enforceInterface(DESCRIPTOR);
                onEnforced(data.readString());
                return true;
            } else if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static final class Proxy implements InterceptionCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onEnforced(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    // FLAG_ONEWAY makes transact return at once with no reply parcel, so the data
                    // parcel can be recycled straight after.
                    remote.transact(TRANSACTION_onEnforced, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}

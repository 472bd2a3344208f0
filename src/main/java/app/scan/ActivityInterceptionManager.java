/*
 * Defines a Binder IPC contract for controlling an interception service: eight calls that register
 * or drop callbacks, set a session limit in minutes, switch monitoring and blocking on or off,
 * reset, clear, and ask whether it is active. Stub runs on the service side and turns each
 * incoming transaction code back into a call on the implementing object. Proxy runs on the client
 * side: it packs each call into a Parcel, sends it through the remote IBinder and unpacks the
 * reply. Both sides share one descriptor string and one code per method, and write and read
 * arguments in the same order, so any change to codes, argument order or descriptor must be made
 * in Stub and Proxy together.
 */
package app.scan;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each method declares RemoteException because, through Proxy, every call crosses a process
 * boundary and can fail there; a Stub subclass implements them locally.
 */
public interface ActivityInterceptionManager extends IInterface {

    void clear() throws RemoteException;

    boolean isActive() throws RemoteException;

    void reset() throws RemoteException;

    void setBlocking(boolean blocking) throws RemoteException;

    void setMonitoring(boolean monitoring) throws RemoteException;

    void setSessionLimit(int minutes) throws RemoteException;

    /**
     * The boolean result travels over Binder as an int, 1 for true and 0 for false, and Proxy
     * sends a null callback as a null binder.
     */
    boolean registerCallback(InterceptionCallback callback) throws RemoteException;

    boolean unregisterCallback(InterceptionCallback callback) throws RemoteException;

    /**
     * Service-side base class: a concrete subclass implements the eight methods and is handed out
     * as the binder, and onTransact dispatches incoming calls to them.
     */
    abstract class Stub extends Binder implements ActivityInterceptionManager {

        public Stub() {
            // Registering the descriptor with this object lets a caller in the same process get it
            // back directly from queryLocalInterface, without going through Parcels.
            attachInterface(this, "com.telteno.activitymonitor.IActivityInterceptionManager");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes 1 to 8 map to one method each and must match the numbers Proxy sends; any other
         * code falls to Binder's default handling, whose result is returned.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean result;
            switch (code) {
                case 1:
                    // enforceInterface checks that the caller wrote the same descriptor token
                    // first, so a mismatched caller fails before any argument is read.
                    data.enforceInterface("com.telteno.activitymonitor.IActivityInterceptionManager");
                    // The callback arrives as a strong binder and is wrapped by
                    // InterceptionCallback.Stub.asInterface before it reaches the implementation.
                    boolean result1 = this.registerCallback(InterceptionCallback.Stub.asInterface(data.readStrongBinder()));
                    // The no-exception header must come before the result, because Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(result1 ? 1 : 0);
                    return true;
                case 2:
                    data.enforceInterface("com.telteno.activitymonitor.IActivityInterceptionManager");
                    boolean result2 = this.unregisterCallback(InterceptionCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result2 ? 1 : 0);
                    return true;
                case 3:
                    data.enforceInterface("com.telteno.activitymonitor.IActivityInterceptionManager");
                    this.setSessionLimit(data.readInt());
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.telteno.activitymonitor.IActivityInterceptionManager");
                    // Booleans arrive as ints and any nonzero value counts as true, so the 1 and 0
                    // that Proxy writes map to true and false.
                    this.setMonitoring(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("com.telteno.activitymonitor.IActivityInterceptionManager");
                    this.setBlocking(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface("com.telteno.activitymonitor.IActivityInterceptionManager");
                    this.reset();
                    reply.writeNoException();
                    return true;
                case 7:
                    data.enforceInterface("com.telteno.activitymonitor.IActivityInterceptionManager");
                    this.clear();
                    reply.writeNoException();
                    return true;
                case 8:
                    data.enforceInterface("com.telteno.activitymonitor.IActivityInterceptionManager");
                    boolean result3 = this.isActive();
                    reply.writeNoException();
                    reply.writeInt(result3 ? 1 : 0);
                    return true;
                // This code is answered with the descriptor string alone, without checking an
                // interface token or writing an exception header.
                case 1598968902:
                    reply.writeString("com.telteno.activitymonitor.IActivityInterceptionManager");
                    return true;
                default:
                    result = super.onTransact(code, data, reply, flags);
                    break;
            }
            return result;
        }

        /**
         * Client-side wrapper around a remote IBinder; every method follows the same pattern:
         * obtain two Parcels, write the token and arguments, transact, read the reply, recycle.
         */
        public static final class Proxy implements ActivityInterceptionManager {
            /**
             * Set once in the constructor and used for every transaction; asBinder returns it so
             * the proxy can itself be passed back over Binder.
             */
            private IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final boolean registerCallback(InterceptionCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionManager");
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flag 0 makes this a blocking two-way call, so the reply Parcel is filled
                    // before transact returns.
                    this.remote.transact(1, data, reply, 0);
                    // readException rethrows any exception the service reported, so readInt is
                    // only reached when the call succeeded.
                    reply.readException();
                    result = 0 != reply.readInt();
                } finally {
                    // Recycling in finally returns both Parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public final boolean unregisterCallback(InterceptionCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionManager");
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    result = 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public final void setSessionLimit(int minutes) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionManager");
                    // The minutes are sent as a plain int with no range check on this side.
                    data.writeInt(minutes);
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void setMonitoring(boolean monitoring) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionManager");
                    data.writeInt(monitoring ? 1 : 0);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void setBlocking(boolean blocking) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionManager");
                    data.writeInt(blocking ? 1 : 0);
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void reset() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionManager");
                    // reset and clear carry no arguments: only the token is written, and the reply
                    // holds just the exception header.
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void clear() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionManager");
                    this.remote.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean isActive() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken("com.telteno.activitymonitor.IActivityInterceptionManager");
                    this.remote.transact(8, data, reply, 0);
                    reply.readException();
                    // Any nonzero int from the service is read as true.
                    result = 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}

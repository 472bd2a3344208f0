/*
 * Receives connection-setup callbacks over Binder and decodes each incoming transaction into one
 * of three abstract methods that a subclass implements.
 */
package app.scan;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.zzj;

public interface CallbacksStub extends IInterface {

    public static abstract class CallbacksSkeleton extends ParcelableStub implements CallbacksStub {
        public CallbacksSkeleton() {
            super("com.google.android.gms.common.internal.IGmsCallbacks");
        }

        @Override
        public final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Codes 1 to 3 map to the three callbacks. Each reads its arguments in a fixed order:
            // an int, then a binder for codes 1 and 3, then a Bundle or a zzj. This order must
            // match the order the sender wrote them.
            switch (i) {
                case 1:
                    onPostInitComplete(parcel.readInt(), parcel.readStrongBinder(), ParcelHelper.read(parcel, Bundle.CREATOR));
                    break;
                case 2:
                    onPostInitStatus(parcel.readInt(), ParcelHelper.read(parcel, Bundle.CREATOR));
                    break;
                case 3:
                    onPostInitCompleteWithResolution(parcel.readInt(), parcel.readStrongBinder(), ParcelHelper.read(parcel, zzj.CREATOR));
                    break;
                default:
                    return false;
            }
            // The empty success reply is written only after the callback returns, so a
            // RemoteException thrown by the callback skips it.
            parcel2.writeNoException();
            return true;
        }
    }

    void onPostInitComplete(int i, IBinder iBinder, Bundle bundle) throws RemoteException;

    void onPostInitCompleteWithResolution(int i, IBinder iBinder, zzj info) throws RemoteException;

    void onPostInitStatus(int i, Bundle bundle) throws RemoteException;
}

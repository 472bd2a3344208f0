package app.scan;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * A listener of the scan engine's item removals, kept by the engine in a RemoteCallbackList.
 */
public interface EventCallback extends IInterface {

    /** How many items the removal job holds. */
    void onCount(int count) throws RemoteException;

    /** The result of one item: 1 removed, 2 pending, 3 failed, 4 no such item. */
    void onResult(String item, int status) throws RemoteException;

    /** The removal job is done. */
    void onFinished() throws RemoteException;
}

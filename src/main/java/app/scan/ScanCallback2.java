package app.scan;

import android.os.IInterface;

/**
 * A listener of the scan engine's scheduler (ScanScheduler2), kept in a RemoteCallbackList.
 */
public interface ScanCallback2 extends IInterface {
}

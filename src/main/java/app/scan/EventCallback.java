package app.scan;

import android.os.IInterface;

/**
 * A listener of the scan engine's item removals, kept by the engine in a RemoteCallbackList.
 */
public interface EventCallback extends IInterface {
}

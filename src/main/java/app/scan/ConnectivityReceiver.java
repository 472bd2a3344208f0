/*
 * Broadcast receiver that acts only while the protection tracker reports paused: it reads the
 * current network type (0, 1 or 4) and passes it to each listener in the shared registry.
 */
package app.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import common.ReceiverRegistry;

public final class ConnectivityReceiver
        extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        if (ProtectionStateTracker.getInstance().isPaused())
        {
            ReceiverRegistry receiverRegistry = ReceiverRegistry.getInstance();
            int networkType = ProtectionStateTracker.getNetworkType(context);
            // Holding the registry lock keeps the listener list fixed during the loop, and an
            // exception from one listener is dropped so the rest are still called.
            synchronized (ReceiverRegistry.lock) {
                for (ReceiverRegistry.NetworkListener networkListener : receiverRegistry.listeners) {
                    try {
                        networkListener.onStateChanged(networkType);
                    }
                    catch (Exception ignored) {}
                }
            }
        }
    }
}

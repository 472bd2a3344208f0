/*
 * Keeps Wi-Fi state listeners through weak references, so a listener drops out once nothing else
 * holds it strongly. register and dispatch both purge cleared references while they scan, and
 * reset the list to null when it becomes empty. Both methods are synchronized on the registry.
 */
package app.scan;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.scan.WifiNetwork.Registry;
import app.scan.WifiNetwork.WifiStateListener;

public final class WeakListenerRegistry implements Registry
{
    private List<WeakReference<WifiStateListener>> listeners;
    /**
     * Used only as the list's initial capacity, not as a limit on how many listeners can register.
     */
    private final int maxListeners = 3;

    @Override
    @SuppressWarnings("synthetic-access")
    public final synchronized boolean register(final WifiStateListener listener)
    {
        if (this.listeners == null) this.listeners = new ArrayList<WeakReference<WifiStateListener>>(this.maxListeners);

        boolean isNew = true;

        for (int i = 0; i < this.listeners.size(); ++i)
        {
            WeakReference<WifiStateListener> listenerRef= this.listeners.get(i);
            WifiStateListener l = listenerRef.get();

            // Listeners are matched by identity; a listener already present makes register return
            // false.
            if (l == listener) { isNew = false; continue; }

            // cleared reference: remove it and look at the same index again
            if (l == null) { this.listeners.remove(listenerRef); --i; continue; }
        }

        if (isNew) isNew = this.listeners.add(new WeakReference<WifiStateListener>(listener));

        if (this.listeners.size() == 0) { this.listeners = null; isNew = false; }

        return isNew;
    }

    @Override
    @SuppressWarnings("synthetic-access")
    public final synchronized void dispatch(final boolean enabled)
    {
        if (this.listeners != null)
        {
            for (int i = 0; i < this.listeners.size(); ++i)
            {
                WeakReference<WifiStateListener> r= this.listeners.get(i);
                final WifiStateListener l = r.get();

                if (l == null) { this.listeners.remove(r); --i; continue; }

                // Each listener is called while the registry's lock is held.
                l.onStateChanged(enabled);
            }

            if (this.listeners.size() == 0) this.listeners = null;
        }
    }
}

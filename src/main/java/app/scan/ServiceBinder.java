/*
 * Binds and unbinds services through a lazily created singleton, refusing to bind when the target
 * component's app is stopped. bindService passes the caller's class name to
 * bindServiceUnlessStopped, which asks PendingRequestList.isStoppedApp before calling
 * Context.bindService.
 */
package app.scan;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.Collections;
import java.util.List;

public final class ServiceBinder {
    private static volatile ServiceBinder instance;
    private static final Object lock = new Object();
    private final List<String> pendingPackages = Collections.EMPTY_LIST;
    private final List<String> trustedPackages = Collections.EMPTY_LIST;
    private final List<String> blockedPackages = Collections.EMPTY_LIST;
    private final List<String> knownPackages = Collections.EMPTY_LIST;

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the second check under the lock stops two threads from creating separate
     * instances.
     */
    public static ServiceBinder getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ServiceBinder();
                }
            }
        }
        return instance;
    }

    private ServiceBinder() {
    }

    /**
     * Returns false without binding when the explicit component belongs to a stopped app;
     * implicit intents (null component) are always passed to bindService. The str argument is not
     * used.
     */
    public final boolean bindServiceUnlessStopped(Context context, String str, Intent intent, ServiceConnection serviceConnection, int i) {
        ComponentName component = intent.getComponent();
        if ((component == null ? false : PendingRequestList.isStoppedApp(context, component.getPackageName()))) {
            return false;
        }
        return context.bindService(intent, serviceConnection, i);
    }

    public final boolean bindService(Context context, Intent intent, ServiceConnection serviceConnection, int i) {
        return bindServiceUnlessStopped(context, context.getClass().getName(), intent, serviceConnection, i);
    }

    @SuppressLint({"UntrackedBindService"})
    public final void unbindService(Context context, ServiceConnection serviceConnection) {
        // Unbinds directly, with no stopped-app check.
        context.unbindService(serviceConnection);
    }
}

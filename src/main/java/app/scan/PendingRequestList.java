/*
 * Keeps a queue of finished pending requests, a running total of their events and a dirty flag,
 * and serializes the queue to a Base64 string. addRequest marks a request finished, appends it and
 * recounts, while toBase64 writes the whole LinkedList with Java serialization and clears the
 * flag. Two package-manager helpers look up package info and whether an app is stopped, both
 * through the context wrapped by ServiceLocator.
 */
package app.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public final class PendingRequestList {
    public final LinkedList<PendingRequest> pendingRequests = new LinkedList();
    /**
     * Total events across all queued requests; only recountEvents recomputes it, so code that
     * edits pendingRequests directly must call it afterwards.
     */
    public int eventCount = 0;
    /**
     * Set by addRequest and cleared whenever toBase64 returns normally.
     */
    public boolean dirty = false;

    public final void addRequest(PendingRequest request) {
        this.dirty = true;
        request.markFinished();
        this.pendingRequests.add(request);
        recountEvents();
        Logger.debug("Upstream.PendingRequestList", String.format(Locale.US, "Added pending request to the queue (now has %d events)", new Object[]{Integer.valueOf(this.eventCount)}));
    }

    /**
     * Sums the events list sizes of every request; requests with 3 and 4 events give 7, and an
     * empty queue gives 0.
     */
    public final void recountEvents() {
        this.eventCount = 0;
        Iterator it = this.pendingRequests.iterator();
        while (it.hasNext()) {
            PendingRequest next = (PendingRequest) it.next();
            int i = this.eventCount;
            List list = next.events;
            this.eventCount = list.size() + i;
        }
    }

    /**
     * Every queued request and everything it references must be Serializable; otherwise
     * writeObject throws NotSerializableException, an IOException, which is logged, and the empty
     * string is returned.
     */
    public final String toBase64() {
        String obj = "";
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutput objectOutput = null;
        try {
            ObjectOutput objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            try {
                objectOutputStream.writeObject(this.pendingRequests);
                // Flag 0 is Base64.DEFAULT, which pads the output and wraps it with line breaks.
                obj = Base64.encodeToString(byteArrayOutputStream.toByteArray(), 0);
                if (objectOutputStream != null) {
                    try {
                        objectOutputStream.close();
                    } catch (IOException e) {
                        Logger.error("Upstream.PendingRequestList", e.toString());
                        Logger.error("Upstream.PendingRequestList", Log.getStackTraceString(e));
                    }
                }
            } catch (IOException e2) {
                // On a write failure the stream is still closed, the result stays empty and the
                // dirty flag is cleared anyway.
                objectOutput = objectOutputStream;
                try {
                    Logger.error("Upstream.PendingRequestList", e2.toString());
                    Logger.error("Upstream.PendingRequestList", Log.getStackTraceString(e2));
                    if (objectOutput != null) {
                        try {
                            objectOutput.close();
                        } catch (IOException e3) {
                            Logger.error("Upstream.PendingRequestList", e3.toString());
                            Logger.error("Upstream.PendingRequestList", Log.getStackTraceString(e3));
                        }
                    }
                    this.dirty = false;
                    return obj;
                } catch (Throwable th) {
                    if (objectOutput != null) {
                        try {
                            objectOutput.close();
                        } catch (IOException e4) {
                            Logger.error("Upstream.PendingRequestList", e4.toString());
                            Logger.error("Upstream.PendingRequestList", Log.getStackTraceString(e4));
                        }
                    }
                    throw th;
                }
            } catch (Throwable th2) {
                // Errors other than IOException close the stream and propagate without clearing
                // the dirty flag.
                objectOutput = objectOutputStream;
                if (objectOutput != null) {
                    try {
                        objectOutput.close();
                    } catch (IOException e42) {
                        Logger.error("Upstream.PendingRequestList", e42.toString());
                        Logger.error("Upstream.PendingRequestList", Log.getStackTraceString(e42));
                    }
                }
                throw th2;
            }
        } catch (IOException e5) {
            Logger.error("Upstream.PendingRequestList", e5.toString());
            Logger.error("Upstream.PendingRequestList", Log.getStackTraceString(e5));
            if (objectOutput != null) {
                try {
                    objectOutput.close();
                } catch (IOException e6) {
                    Logger.error("Upstream.PendingRequestList", e6.toString());
                    Logger.error("Upstream.PendingRequestList", Log.getStackTraceString(e6));
                }
            }
            this.dirty = false;
            return obj;
        }
        this.dirty = false;
        return obj;
    }

    public static boolean isSupported() {
        return false;
    }

    /**
     * Returns null when the package is not found; the lookup goes through the context wrapped by
     * ServiceLocator, not the given context directly.
     */
    public static PackageInfo getPackageInfo(Context context, String str) {
        try {
            return ServiceLocator.INSTANCE.wrapperFor(context).context.getPackageManager().getPackageInfo(str, 128);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Checks whether the package is stopped (FLAG_STOPPED). A package that is not found counts as
     * not stopped. The gms comparison on the first line has no effect.
     */
    public static boolean isStoppedApp(Context context, String packageName) {
        "com.google.android.gms".equals(packageName);
        try {
            ApplicationInfo applicationInfo = ServiceLocator.INSTANCE.wrapperFor(context).context.getPackageManager().getApplicationInfo(packageName, 0);
            if ((applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0) {
                return true;
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

/*
 * Resolves an availability code for a client that needs Google Play services, caching codes by the
 * client's minimum APK version in a SparseIntArray. A lookup first tries the exact version, then
 * any cached higher version whose code is 0, and only then asks the AvailabilityChecker. Whatever
 * result it ends with is stored for that version.
 */
package app.scan;

import android.content.Context;
import android.util.SparseIntArray;

public final class AvailabilityResolver {
    public final SparseIntArray resolutionCache;
    private AvailabilityChecker availabilityChecker;

    public AvailabilityResolver() {
        this(GoogleApiAvailability.INSTANCE);
    }

    public final int resolveAvailability(Context context, Api.Client client) {
        if (context == null) {
            throw new NullPointerException("null reference");
        }
        if (client == null) {
            throw new NullPointerException("null reference");
        }
        // Clients that do not need Play services get 0, and nothing is cached for them.
        int i = 0;
        if (client.requiresGooglePlayServices()) {
            int minApkVersion = client.getMinApkVersion();
            // -1 marks a cache miss. For example, with 120 cached as 0 and 100 not cached, the
            // scan below returns 0 for 100 without calling the checker, then caches 100 as 0.
            i = this.resolutionCache.get(minApkVersion, -1);
            if (i == -1) {
                int i2 = 0;
                while (true) {
                    int i3 = i2;
                    if (i3 < this.resolutionCache.size()) {
                        int keyAt = this.resolutionCache.keyAt(i3);
                        // A newer version already known to be available settles the result
                        if (keyAt > minApkVersion && this.resolutionCache.get(keyAt) == 0) {
                            i = 0;
                            break;
                        }
                        i2 = i3 + 1;
                    } else {
                        break;
                    }
                }
                if (i == -1) {
                    i = this.availabilityChecker.checkAvailability(context, minApkVersion);
                }
                this.resolutionCache.put(minApkVersion, i);
            }
        }
        return i;
    }

    public AvailabilityResolver(AvailabilityChecker availabilityChecker) {
        this.resolutionCache = new SparseIntArray();
        if (availabilityChecker == null) {
            throw new NullPointerException("null reference");
        }
        this.availabilityChecker = availabilityChecker;
    }
}

// Stand-in (not Google's class): Play services' availability check, under the name the first commit's GMS client code uses.
package app.scan;

import android.content.Context;

/** Tells whether Play services of at least the given version can be used: 0 when it can, or the reason code. */
public interface AvailabilityChecker {
    int checkAvailability(Context context, int minApkVersion);
}

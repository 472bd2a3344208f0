// Stand-in (not Google's class): Play services' availability helper, under the name the first commit's GMS client code uses; the check is basement's.
package app.scan;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

/** Checks Play services on the device through the served basement library. */
public final class GoogleApiAvailability implements AvailabilityChecker {
    public static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    @Override
    public int checkAvailability(Context context, int minApkVersion) {
        return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context, minApkVersion);
    }
}

/*
 * Derives a Play services status from PackageManager alone: a missing package gives 1, a disabled
 * package gives 3, and anything else gives 0.
 */
package app.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Tells whether Google Play services, which Firebase Cloud Messaging needs on the device, is
 * installed and enabled. The status codes are those of Play services' ConnectionResult:
 * 0 success, 1 missing, 3 disabled.
 */
public final class GoogleApiAvailabilityUtil {
    public static final GoogleApiAvailabilityUtil instance = new GoogleApiAvailabilityUtil();

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private GoogleApiAvailabilityUtil() {
    }

    /**
     * Only installed and enabled count, and the installed version is never checked, so an outdated
     * but enabled package still reports 0.
     */
    public int getPlayServicesStatus(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(PLAY_SERVICES_PACKAGE, 0);
            return info.enabled ? 0 : 3;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}

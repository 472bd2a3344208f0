/*
 * Finds the default browser's package name through PackageUtility and passes it to
 * PendingRequestList.getPackageInfo. A null name returns at once, so no lookup runs for it.
 */
package app.scan;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.telteno.common.PackageUtility;

/**
 * Package information of the apps that the About screen reports on.
 */
public final class PackageHelper {

    private PackageHelper() {
    }

    /**
     * The package information of the default browser, or null when no default browser is set or
     * its package cannot be read.
     */
    public static PackageInfo getBrowserPackageInfo(Context context) {
        final String browserPackage = PackageUtility.getDefaultBrowserPackage(context);
        if (browserPackage == null) {
            return null;
        }
        return PendingRequestList.getPackageInfo(context, browserPackage);
    }
}

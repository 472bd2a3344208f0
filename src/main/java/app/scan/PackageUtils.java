/*
 * Static helpers that answer yes/no or label questions about installed packages and components.
 * Each call stands alone and shares no state, and the package manager's not-found cases come back
 * as false instead of an exception.
 */
package app.scan;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Package manager lookups.
 */
final class PackageUtils {

    private PackageUtils() {
    }

    /** Whether the activity exists, that is whether the package manager knows the component. */
    static boolean isActivityResolvable(PackageManager packageManager, ComponentName component) {
        try {
            // Flags 0 asks for no extra metadata. Only whether the lookup throws matters, so the
            // returned ActivityInfo is dropped.
            packageManager.getActivityInfo(component, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The app's label, or its package name when it has no application info or no label. */
    static String getLabel(PackageManager packageManager, PackageInfo packageInfo) {
        ApplicationInfo info = packageInfo.applicationInfo;
        if (info != null) {
            CharSequence label = info.loadLabel(packageManager);
            // An empty label is treated like a missing one, so both fall through to the package
            // name. For example, an empty label for "a.b" gives "a.b".
            if (label != null && label.length() > 0) {
                return label.toString();
            }
        }
        return packageInfo.packageName;
    }

    /** Whether the package is part of the system image (also when updated since). */
    static boolean isSystemPackage(PackageInfo packageInfo) {
        ApplicationInfo info = packageInfo.applicationInfo;
        // Both bits are tested in one mask, so either bit alone makes the result true. A package
        // without application info always gives false.
        return info != null
                && (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    /** Whether the package was installed by Google Play, the store the engine trusts. */
    static boolean isTrusted(PackageManager packageManager, String packageName) {
        try {
            // getInstallerPackageName can return null when no installer was recorded. equals on
            // the constant then gives false instead of throwing.
            return "com.android.vending".equals(packageManager.getInstallerPackageName(packageName));
        } catch (IllegalArgumentException e) {
            // The package is not installed.
            return false;
        }
    }
}

package app.scan;

import android.content.ComponentName;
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
            packageManager.getActivityInfo(component, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

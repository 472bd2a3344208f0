/*
 * Toggles app components on or off through the app context's PackageManager, turning a refused or
 * unknown component into a false result instead of an exception.
 */
package app;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * Enables and disables app components through the package manager.
 */
public final class ComponentHelper {
    private ComponentHelper() {
    }

    /**
     * Enables or disables a component without killing the app. A null component is ignored. The
     * system refuses to change components of other packages unless this app holds the
     * CHANGE_COMPONENT_ENABLED_STATE permission; such a refusal is reported as false.
     *
     * @return true if the new state was applied
     */
    public static boolean setComponentEnabled(ComponentName component, boolean enabled) {
        if (component == null) {
            return false;
        }
        PackageManager packageManager = MobileSecurityApplication.getAppContext().getPackageManager();
        // Only ENABLED or DISABLED is ever set, so this call never puts a component back to the
        // default state declared in its manifest.
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        try {
            // DONT_KILL_APP asks the system not to stop the process that owns the component, which
            // matters when the component belongs to this app.
            packageManager.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);
            return true;
        } catch (SecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}

/*
 * Tracks the app's side of the accessibility service. It remembers which activity sent the user to
 * the system accessibility settings, so that the service can bring that activity back once. It
 * checks whether the service is enabled, using two sources. It also keeps counters of events the
 * service dropped for two system packages. openAccessibilitySettings stores static state that
 * restoreActivity uses once and then clears. The service increments the counters, and other
 * callers read and reset them.
 */
package com.telteno.ms.accessibility;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

/**
 * This class helps using Accessibility services in activity monitoring.
 */
public final class FsAccessibility {

    /**
     * These three fields form one pending restore request. openAccessibilitySettings sets them,
     * and restoreActivity clears them all together after it has used them.
     */
    private static Intent savedIntent = null;
    private static boolean pendingRestore = false;
    private static Class<?> activityClass = null;

    /**
     * Incremented by the service's checkSuppressedPackage each time an event from the system UI
     * package is dropped; it only grows until resetSystemUiCount is called.
     */
    private static int systemUiCount = 0;
    /**
     * Same scheme as systemUiCount, but it counts dropped events from the cocktail bar service
     * package.
     */
    private static int cocktailBarCount = 0;

    private FsAccessibility() {

    }

    /**
     * Informs if Accessibility services are supported in device.
     *
     * @return whether accessibility services are supported
     */
    public static boolean isSupported() {
        // Returns true whatever the device or API level, because no check is made.
        return true;
    }

    /**
     * Opens accessibility settings for the user to enable Accessibility for the application. The resultReceiver intent is started
     * when the service restores the calling activity.
     *
     * @param resultReceiver intent to start after closing Accessibility settings, or null to restart the calling activity
     */
    public static void openAccessibilitySettings(final Activity currentActivity, final Intent resultReceiver) {
        activityClass = currentActivity.getClass();
        FsAccessibility.savedIntent = resultReceiver;
        final Intent settings = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        currentActivity.startActivity(settings);
        // The flag is set only after the settings screen has been started, and restoreActivity
        // does nothing unless both this flag and activityClass are set.
        pendingRestore = true;
    }

    /**
     * Called from the service's handler while the service is being created. When no receiver
     * intent was given, it builds an explicit intent for the stored activity class. The state is
     * cleared afterwards, so a later restart of the service does not relaunch the activity again.
     */
    static void restoreActivity(final Context context) {
        if (pendingRestore && activityClass != null) {
            final Intent intent = (savedIntent != null) ? savedIntent : new Intent(context.getApplicationContext(), activityClass);
            // FLAG_ACTIVITY_NEW_TASK is required because the context here is the service, not an
            // activity, and CLEAR_TOP brings an existing instance of the activity forward instead
            // of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(intent);
            savedIntent = null;
            activityClass = null;
            pendingRestore = false;
        }
    }

    /**
     * Returns whether Accessibility is enabled.
     *
     * @param context the context
     * @return whether Accessibility is enabled for the application
     */
    public static boolean isServiceEnabled(final Context context) {
        // flattenToString gives the "package/class" form, which is the form each entry of the
        // secure setting uses, so plain string equality can be used below.
        final String expectedComponentName = new ComponentName(context.getPackageName(), FsAccessibilityService.class.getName()).flattenToString();
        // The setting holds the enabled services as one colon-separated string, which is why it is
        // split on ':' below.
        final String enabledServicesSetting = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // When the setting cannot be read, the AccessibilityManager list becomes the only source
        // checked.
        if (enabledServicesSetting == null) {
            return isServiceListed(context);
        }

        final TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        colonSplitter.setString(enabledServicesSetting);

        boolean listed = false;
        while (colonSplitter.hasNext()) {
            final String componentNameString = colonSplitter.next();
            if (expectedComponentName.equals(componentNameString)) {
                listed = true;
                break;
            }
        }
        // The result is true if either source lists the service, so a miss in the setting still
        // falls back to the manager query.
        return listed || isServiceListed(context);
    }

    public static void incrementSystemUiCount() {
        systemUiCount++;
    }

    public static int getSystemUiCount() {
        return systemUiCount;
    }

    public static void resetSystemUiCount() {
        systemUiCount = 0;
    }

    public static void incrementCocktailBarCount() {
        cocktailBarCount++;
    }

    public static int getCocktailBarCount() {
        return cocktailBarCount;
    }

    public static void resetCocktailBarCount() {
        cocktailBarCount = 0;
    }

    /**
     * Only services enabled with FEEDBACK_GENERIC feedback are returned by the query, and each
     * one's getId() is compared with the flattened component name.
     */
    private static boolean isServiceListed(final Context context) {
        final String expectedComponentName = new ComponentName(context.getPackageName(), FsAccessibilityService.class.getName()).flattenToString();
        final AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        for (final AccessibilityServiceInfo info : manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC)) {
            if (expectedComponentName.equals(info.getId())) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Builds the User-Agent from the app's package and version names plus the Android release and
 * device model; build is just another name for getUserAgent.
 */
package app.scan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The User-Agent the scan engine sends: "Ultralight/&lt;app version&gt; (Android &lt;release&gt;;
 * &lt;model&gt;) &lt;package&gt;".
 */
public final class UserAgentProvider {

    private UserAgentProvider() {
    }

    public static String getUserAgent(Context context) {
        // With a null context, an unknown package or a null versionName, the version stays "0"; a
        // null context also leaves the trailing package empty.
        String version = "0";
        String packageName = "";
        if (context != null) {
            packageName = context.getPackageName();
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                if (info.versionName != null) {
                    version = info.versionName;
                }
            } catch (PackageManager.NameNotFoundException ignore) {
            }
        }
        return "Ultralight/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") " + packageName;
    }

    public static String build(Context context) {
        return getUserAgent(context);
    }
}

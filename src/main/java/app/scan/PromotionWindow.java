/*
 * A static builder that joins the app's package name and version, the device, the default locale
 * and a client tag into one User-Agent string.
 */
package app.scan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

/**
 * Builds the User-Agent header that the app's service clients (Doorman, UPS) send.
 */
public final class PromotionWindow {

    private PromotionWindow() {
    }

    /**
     * For example "com.telteno.ms/1.2.3 (Android 13; Google Pixel 7; en-US) DOORMAN/na".
     *
     * @param component the calling client and its version, such as "DOORMAN/na"
     */
    public static String buildUserAgent(Context context, String component) {
        String packageName = context.getPackageName();
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = null;
        }
        // A missing package and a package without a versionName both end up as "na".
        if (version == null) {
            version = "na";
        }
        // Locale.US keeps the formatting itself from being localized. The language tag still comes
        // from the device's default locale, for example "en-US".
        return String.format(Locale.US, "%s/%s (Android %s; %s %s; %s) %s",
                packageName, version, Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL,
                Locale.getDefault().toLanguageTag(), component);
    }
}

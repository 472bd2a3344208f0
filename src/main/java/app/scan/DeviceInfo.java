/*
 * Static lookups of the identifiers and names the engine reports, plus an instance that carries a
 * pair of byte counts for download progress. The identifier getters check neither the telephony
 * feature nor the permission up front. They rely on catching the exceptions TelephonyManager
 * raises and return its result unchanged, so an empty string can reach the caller.
 */
package app.scan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Facts about the device and this installation: the identifiers sent with update requests, the
 * names sent with scan telemetry, and, as an instance, the storage figures of a download shown in
 * the download dialog.
 */
public final class DeviceInfo {

    /** Bytes done so far. */
    public int currentBytes;

    /** Bytes expected in total. */
    public int totalBytes;

    /**
     * The IMEI (or MEID) of the phone, or null when the device has no telephony or the app may not
     * read it; from Android 10 only privileged apps can.
     */
    @SuppressWarnings({"deprecation", "MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        final TelephonyManager telephony = getTelephony(context);
        if (telephony == null) {
            return null;
        }
        try {
            // getDeviceId is deprecated from Android 8 and returns whatever id the system gives,
            // with no CDMA/GSM choice. Both exceptions a restricted caller can meet become null.
            return telephony.getDeviceId();
        } catch (SecurityException | UnsupportedOperationException e) {
            return null;
        }
    }

    /**
     * The IMSI of the SIM, or null when there is no SIM or the app may not read it.
     */
    @SuppressWarnings({"MissingPermission", "HardwareIds"})
    public static String getImsi(Context context) {
        final TelephonyManager telephony = getTelephony(context);
        if (telephony == null) {
            return null;
        }
        try {
            // Returned as the system gives it, so an empty string is passed on rather than turned
            // into null.
            return telephony.getSubscriberId();
        } catch (SecurityException | UnsupportedOperationException e) {
            return null;
        }
    }

    /**
     * The operating system as reported to the scanning backend, for example "android 14".
     */
    public static String getClientOs() {
        // Build.VERSION.RELEASE is the user-visible version string and can carry a minor part, for
        // example "android 8.1.0".
        return "android " + Build.VERSION.RELEASE;
    }

    /**
     * The component that sends the scan reports: the scanning engine of this app.
     */
    public static String getComponent() {
        // A fixed name that depends neither on the build nor on the package.
        return "ultralight";
    }

    /**
     * The product that embeds the engine: the package name and, when known, its version name,
     * for example "com.telteno.ms/19.2".
     */
    public static String getProduct(Context context) {
        // The version name is read from this app's own PackageInfo. A null version name gives the
        // bare package name.
        final String packageName = context.getPackageName();
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            if (info.versionName != null) {
                return packageName + "/" + info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed; the bare name is reported otherwise.
        }
        return packageName;
    }

    private static TelephonyManager getTelephony(Context context) {
        // Only a null context is guarded, and there is no telephony-feature check. Failures of the
        // manager's calls are caught by the getters above.
        if (context == null) {
            return null;
        }
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}

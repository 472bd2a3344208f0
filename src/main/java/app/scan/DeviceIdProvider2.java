/*
 * Static helpers that read device facts through system services, each returning null or false
 * instead of throwing when a service, feature or permission is absent. The identifier getters
 * share getTelephony, which gates on the telephony feature, and hasPhoneStatePermission. The
 * multi-window helpers take no context and read the application context from
 * MobileSecurityApplication. isAllowed decides from the active network's type alone, and the
 * package helpers query PackageManager with no flags.
 */
package app.scan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.Locale;

/**
 * Facts about the device: its identifiers (device id, IMSI, SIM operator), its name, installed
 * packages, the Samsung multi-window setting and whether the current network may be used for
 * data under the data-usage setting.
 */
public final class DeviceIdProvider2 {
    /** Samsung's system setting for multi window. */
    private static final String MULTI_WINDOW_SETTING = "multi_window_enabled";

    /** System feature that Samsung devices with multi window declare. */
    private static final String MULTI_WINDOW_FEATURE = "com.sec.feature.multiwindow";

    private DeviceIdProvider2() {
    }

    /**
     * Returns the device id (IMEI or MEID) of the phone, or null when the device has no telephony,
     * the phone-state permission is missing or the system does not give it to this app (Android 10
     * and later give it only to privileged apps).
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceId(Context context) {
        TelephonyManager telephony = getTelephony(context);
        // Both guards run before any TelephonyManager call, so a device without telephony or a
        // denied permission gives null without reaching the catch below.
        if (telephony == null || !hasPhoneStatePermission(context)) {
            return null;
        }
        try {
            String id;
            // From Android 8 the id is chosen by radio type: a CDMA phone reports its MEID, and
            // any other type its IMEI. Older releases have only the single getDeviceId call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                id = telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA
                        ? telephony.getMeid() : telephony.getImei();
            } else {
                id = telephony.getDeviceId();
            }
            // An empty string is folded into null, so callers need only one absence check.
            return TextUtils.isEmpty(id) ? null : id;
        } catch (SecurityException e) {
            // A granted permission can still be refused by the system at call time, and that
            // refusal also maps to null.
            return null;
        }
    }

    /**
     * Returns the IMSI of the SIM card, or null when there is no SIM, the phone-state permission is
     * missing or the system does not give it to this app.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImsi(Context context) {
        TelephonyManager telephony = getTelephony(context);
        if (telephony == null || !hasPhoneStatePermission(context)) {
            return null;
        }
        try {
            String imsi = telephony.getSubscriberId();
            return TextUtils.isEmpty(imsi) ? null : imsi;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Returns the MCC and MNC of the SIM operator (five or six digits), or null when no SIM is
     * ready.
     */
    public static String getSimOperator(Context context) {
        TelephonyManager telephony = getTelephony(context);
        // Only a READY SIM has a usable operator, so absent, locked and PIN-required states give
        // null. Unlike the identifier getters, this needs no phone-state permission check.
        if (telephony == null || telephony.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return null;
        }
        String operator = telephony.getSimOperator();
        // Callers cut the code into a 3-digit MCC and a 2-digit MNC.
        return operator == null || operator.length() < 5 ? null : operator;
    }

    /** Returns the device name as "Manufacturer Model", for example "Samsung SM-G991B". */
    public static String getDeviceName() {
        // The Build fields are null-guarded and trimmed, so the checks below compare clean
        // strings. With no manufacturer the model alone is returned, and it may be empty.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        if (manufacturer.isEmpty()) {
            return model;
        }
        // The model is not prefixed twice. Manufacturer "acme" with model "Acme X1" matches
        // case-insensitively and gives "Acme X1"; with model "X1" it gives "Acme" + " X1".
        if (model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT))) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    /** Tells whether a package is installed for this user. */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // A null context or an empty name gives false before PackageManager is touched. Otherwise
        // NameNotFoundException is the only signal that the package is not installed.
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Returns the version code of an installed package, or -1 when it is not installed. */
    public static int getVersionCode(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // From Android 9 the long version code is narrowed to int, which keeps its low 32
            // bits, the versionCode part. Earlier releases have only the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** Tells whether the device has Samsung's multi window. */
    public static boolean isMultiWindowCapable() {
        // True only when the system declares the multi-window feature. Whether the setting is
        // switched on is a separate question, answered by checkMultiWindow.
        Context context = MobileSecurityApplication.getAppContext();
        return context.getPackageManager().hasSystemFeature(MULTI_WINDOW_FEATURE);
    }

    /**
     * Checks Samsung's multi-window setting and, when {@code switchOff} is set, turns it off.
     *
     * @param switchOff whether to turn multi window off
     * @return without {@code switchOff}: whether multi window is on and may be turned off by this
     *         app; with it: whether it was turned off
     */
    public static boolean checkMultiWindow(boolean switchOff) {
        Context context = MobileSecurityApplication.getAppContext();
        // A missing setting defaults to 0, so a device without it reads as disabled, and only the
        // exact value 1 counts as on.
        boolean enabled = Settings.System.getInt(context.getContentResolver(), MULTI_WINDOW_SETTING, 0) == 1;
        // Writing system settings needs the user's grant from Android 6 on.
        boolean writable = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
        // Write access is checked before switchOff is looked at, so a query never reports a
        // setting this app could not change.
        if (!enabled || !writable) {
            return false;
        }
        if (!switchOff) {
            return true;
        }
        try {
            // putInt reports whether the write was stored, and both exceptions the write can raise
            // are mapped to false.
            return Settings.System.putInt(context.getContentResolver(), MULTI_WINDOW_SETTING, 0);
        } catch (SecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Tells whether the current network may be used for data under the data-usage setting. With
     * {@code mobileDataAllowed} any network may be used; without it (Wi-Fi only), a mobile
     * connection may not. Being offline uses no data, so it is not refused here.
     */
    public static boolean isAllowed(Context context, boolean mobileDataAllowed) {
        // With mobile data allowed every network passes, so the connectivity service is not
        // queried at all.
        if (mobileDataAllowed) {
            return true;
        }
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When there is no connectivity service the network type is unknown, and the method allows
        // data.
        if (connectivity == null) {
            return true;
        }
        NetworkInfo active = connectivity.getActiveNetworkInfo();
        // A network that is still connecting is already judged by its type, just like a connected
        // one.
        if (active == null || !active.isConnectedOrConnecting()) {
            return true;
        }
        int type = active.getType();
        // Only the three cellular types are refused, so Wi-Fi, Ethernet, Bluetooth and VPN types
        // pass. Example: Wi-Fi only with an active TYPE_MOBILE network gives false.
        return type != ConnectivityManager.TYPE_MOBILE && type != ConnectivityManager.TYPE_MOBILE_DUN
                && type != ConnectivityManager.TYPE_WIMAX;
    }

    /**
     * Gives null both for a null context and for a device without the telephony feature, so every
     * identifier getter treats such a device like a denied permission.
     */
    private static TelephonyManager getTelephony(Context context) {
        if (context == null
                || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return null;
        }
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * READ_PHONE_STATE is checked on each call, so a permission granted or revoked while the app
     * runs takes effect on the next call.
     */
    private static boolean hasPhoneStatePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uppercases only the first character and leaves the rest as given. For example, "acme"
     * becomes "Acme" and "x1 pro" becomes "X1 pro".
     */
    private static String capitalize(String text) {
        if (text.isEmpty()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}

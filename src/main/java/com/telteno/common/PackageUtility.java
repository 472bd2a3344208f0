/*
 * Stateless static helpers built on PackageManager and intents. The default-handler lookups share
 * getDefaultHandler, which resolves an intent and treats the system chooser as no default.
 * getIgnoredPackages combines that with every home and dial handler. checkPackage is the only
 * asynchronous path: it registers a receiver for an app-specific action, hands PackageInstaller a
 * PendingIntent for that action and reports through ResultListener once a final status arrives.
 * The only shared state is the request-code counter, which keeps each uninstall's PendingIntent
 * distinct.
 */
package com.telteno.common;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.telecom.TelecomManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.pagenavigation.IPageNavigator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import app.scan.DeviceAdminHelper;
import app.scan.ProtectionFeature;

/**
 * Helpers about packages: this app's version, the default browser and dialer, packages that app
 * control leaves alone, opening other apps, and uninstalling (this app, or an infected package).
 */
public final class PackageUtility {
    /**
     * Suffix only; checkPackage puts this app's package name in front to form the broadcast
     * action.
     */
    private static final String ACTION_UNINSTALL_RESULT = ".action.PACKAGE_UNINSTALL_RESULT";
    /**
     * Each uninstall takes the next code, so PendingIntents with equal intents stay separate and
     * FLAG_UPDATE_CURRENT does not overwrite one that is still waiting.
     */
    private static final AtomicInteger requestCodes = new AtomicInteger();

    /** Hears the outcome of {@link #checkPackage}. */
    public interface ResultListener {
        /**
         * @param result {@link android.app.Activity#RESULT_OK} (-1) when the package is gone,
         *               {@link android.app.Activity#RESULT_CANCELED} (0) when it was kept or the
         *               outcome is unknown
         */
        void onPackageUtilityResult(int result);
    }

    private PackageUtility() {
    }

    /** Returns the version name of this app, or "" if it cannot be read. */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A package without a versionName also yields "".
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Returns the package of the default web browser, or null when the user has chosen none. */
    public static String getDefaultBrowserPackage(Context context) {
        // An http address with no host, plus BROWSABLE, matches any browser without pointing at a
        // real site.
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        browse.addCategory(Intent.CATEGORY_BROWSABLE);
        return getDefaultHandler(context, browse);
    }

    /** Returns the package of the default phone (dialer) app, or null when there is none. */
    public static String getDialerPackageName(Context context) {
        // From Android 6 the telecom service names the default dialer; an empty or missing answer
        // falls back to resolving ACTION_DIAL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecom != null) {
                String dialer = telecom.getDefaultDialerPackage();
                if (!TextUtils.isEmpty(dialer)) {
                    return dialer;
                }
            }
        }
        return getDefaultHandler(context, new Intent(Intent.ACTION_DIAL));
    }

    /** Tells whether this build comes without anti-theft (finder). */
    public static boolean isAntiTheftDisabled() {
        // Reads the feature through the application context, so no caller context is needed.
        return !ProtectionFeature.FINDER.isEnabled(MobileSecurityApplication.getAppContext());
    }

    /**
     * Returns the packages that app control must never block: the home screens, the phone app and
     * the system UI.
     */
    public static Set<String> getIgnoredPackages(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Set<String> ignored = new HashSet<>();
        ignored.add("com.android.systemui");

        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // Every home screen is added, not only the default one; the set drops duplicates.
        addPackages(packageManager.queryIntentActivities(home, 0), ignored);
        // Likewise, every app that handles ACTION_DIAL is added.
        addPackages(packageManager.queryIntentActivities(new Intent(Intent.ACTION_DIAL), 0), ignored);

        // The default dialer from the telecom service may not be among the dial handlers above, so
        // it is added separately.
        String dialer = getDialerPackageName(context);
        if (dialer != null) {
            ignored.add(dialer);
        }
        return ignored;
    }

    /**
     * Opens another app: its launcher screen when installed, otherwise its store page. The
     * campaign values, where given, go to the store as the install referrer
     * (utm_source, utm_medium, utm_campaign, utm_term, utm_content).
     */
    public static void openExternalApp(Context context, String packageName, String source, String medium,
                                       String campaign, String term, String content) {
        PackageManager packageManager = context.getPackageManager();
        Intent launch = packageManager.getLaunchIntentForPackage(packageName);
        if (launch == null) {
            // Only non-empty campaign values become parameters; with none given, no referrer is
            // sent.
            Uri.Builder referrer = new Uri.Builder();
            appendParameter(referrer, "utm_source", source);
            appendParameter(referrer, "utm_medium", medium);
            appendParameter(referrer, "utm_campaign", campaign);
            appendParameter(referrer, "utm_term", term);
            appendParameter(referrer, "utm_content", content);
            Uri.Builder store = new Uri.Builder().scheme("market").authority("details")
                    .appendQueryParameter("id", packageName);
            // Example: source "app" and medium "menu" give the query
            // utm_source=app&utm_medium=menu, which appendQueryParameter encodes again as a single
            // value, so the store address ends in referrer=utm_source%3Dapp%26utm_medium%3Dmenu.
            String query = referrer.build().getEncodedQuery();
            if (!TextUtils.isEmpty(query)) {
                store.appendQueryParameter("referrer", query);
            }
            launch = new Intent(Intent.ACTION_VIEW, store.build());
            // When no app handles market addresses, the method returns and nothing is opened.
            if (launch.resolveActivity(packageManager) == null) {
                return;
            }
        }
        // NEW_TASK lets a context that is not an activity start the screen.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch);
    }

    /**
     * Readies this app for uninstalling: its device administrator, which would block the
     * uninstall, is given up.
     */
    public static void prepareUninstall() {
        DeviceAdminHelper adminHelper = DeviceAdminHelper.getInstance();
        // Only an admin that is active is removed.
        if (adminHelper.isAdminEnabled()) {
            try {
                adminHelper.devicePolicyManager.removeActiveAdmin(adminHelper.adminComponent);
            } catch (SecurityException ignored) {
                // The system asks the user instead.
            }
        }
    }

    /** Opens the system screen that uninstalls this app. */
    public static void requestUninstall(Context context) {
        // The package URI names this app; the system shows its own confirmation screen.
        Intent uninstall = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", context.getPackageName(), null));
        uninstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(uninstall);
    }

    /** Opens the subscription (purchase) page of the main screen. */
    public static void openPurchasePage(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // The page is passed as the enum ordinal, so the reader must use the same PageType order.
        intent.putExtra("pagetype", IPageNavigator.PageType.SUBSCRIBE.ordinal());
        // CLEAR_TOP with SINGLE_TOP reuses a running main screen, which receives the intent
        // instead of a new copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Asks the user to uninstall a package (an infected one) and tells the listener the outcome:
     * RESULT_OK when the package is gone (also when it was not installed), RESULT_CANCELED when the
     * user kept it or the uninstall failed. Before Android 5 the outcome cannot be followed, so
     * the system screen is opened and RESULT_CANCELED is reported.
     */
    public static void checkPackage(Context context, final String packageName, final ResultListener listener) {
        // The application context outlives the caller, which matters because the receiver below
        // may fire after the calling screen is gone.
        final Context appContext = context.getApplicationContext();
        // Example: an empty name, or a package that is not installed, reports RESULT_OK at once
        // and registers no receiver.
        if (TextUtils.isEmpty(packageName) || !isInstalled(appContext, packageName)) {
            listener.onPackageUtilityResult(android.app.Activity.RESULT_OK);
            return;
        }
        // On this path the listener is told before the user has answered the system screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Intent uninstall = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null));
            uninstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(uninstall);
            listener.onPackageUtilityResult(android.app.Activity.RESULT_CANCELED);
            return;
        }

        // This app's package name followed by .action.PACKAGE_UNINSTALL_RESULT.
        final String action = appContext.getPackageName() + ACTION_UNINSTALL_RESULT;
        BroadcastReceiver statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // Every pending uninstall registers a receiver for this same action, so each
                // receiver ignores results for other packages.
                if (!packageName.equals(intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME))) {
                    return;
                }
                // A result without a status is treated as a failure.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    // The system needs the user's confirmation; the final status follows.
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    // With a confirmation intent the receiver stays registered for the final
                    // status; without one, the code falls through and reports RESULT_CANCELED.
                    if (confirm != null) {
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(confirm);
                        return;
                    }
                }
                // Unregistered before reporting, so the listener hears exactly one final result.
                appContext.unregisterReceiver(this);
                listener.onPackageUtilityResult(status == PackageInstaller.STATUS_SUCCESS
                        ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED);
            }
        };
        // Not exported, so the status arrives only through this app's own PendingIntent.
        ContextCompat.registerReceiver(appContext, statusReceiver, new IntentFilter(action),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // An explicit package keeps the broadcast inside this app.
        Intent statusIntent = new Intent(action).setPackage(appContext.getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The installer adds the status extras, so the intent must stay mutable.
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // Broadcast PendingIntent that fires statusIntent with the installer's extras added.
        PendingIntent pending = PendingIntent.getBroadcast(appContext, requestCodes.incrementAndGet(), statusIntent, flags);
        try {
            appContext.getPackageManager().getPackageInstaller().uninstall(packageName, pending.getIntentSender());
        } catch (SecurityException | IllegalArgumentException e) {
            // A rejected request never sends a status, so the receiver is removed here and
            // RESULT_CANCELED is reported.
            appContext.unregisterReceiver(statusReceiver);
            listener.onPackageUtilityResult(android.app.Activity.RESULT_CANCELED);
        }
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // Flags are 0 because only whether the package exists matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Returns the package that handles the intent by default, or null if the user must choose. */
    private static String getDefaultHandler(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY limits the answer to activities that accept implicit default intents.
        ResolveInfo resolved = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolved == null || resolved.activityInfo == null) {
            return null;
        }
        String packageName = resolved.activityInfo.packageName;
        // With no default the system's chooser ("android") answers instead.
        if ("android".equals(packageName)) {
            return null;
        }
        return packageName;
    }

    private static void addPackages(List<ResolveInfo> infos, Set<String> into) {
        // A null list is treated as empty.
        if (infos == null) {
            return;
        }
        for (ResolveInfo info : infos) {
            // Entries without activity info are skipped.
            if (info.activityInfo != null) {
                into.add(info.activityInfo.packageName);
            }
        }
    }

    private static void appendParameter(Uri.Builder builder, String name, String value) {
        // Null and empty values both leave the builder unchanged.
        if (!TextUtils.isEmpty(value)) {
            builder.appendQueryParameter(name, value);
        }
    }
}

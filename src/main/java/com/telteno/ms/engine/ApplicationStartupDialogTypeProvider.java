/*
 * Runs a fixed priority chain over several sources and returns at the first match: an in-memory
 * push flag, the launching intent, ApplicationSettings, a private preferences file and the licence
 * state. Two checks have side effects. The statistics extra is removed once it is read, and the
 * subscribe check records its time when it fires, so later calls return something else.
 * setPushDialogPending and setRequired feed the chain from elsewhere.
 */
package com.telteno.ms.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;

import java.util.Date;

import app.scan.DeviceLimitState;
import app.scan.FeatureFlags;
import app.scan.ServiceStateInfo;

/**
 * Picks what MainActivity shows first when the user opens the app. In order: a push message that
 * waits for its dialog, the statistics screen when the launch asked for it, updated terms to
 * accept, the sign-in that remote app control needs, the subscribe page for a lapsed licence (at
 * most once a day), the rating request, and otherwise the home page.
 */
public final class ApplicationStartupDialogTypeProvider {
    private static final String PREFERENCES_NAME = "application_startup_dialogs";
    private static final String KEY_SIGN_IN_REQUIRED = "sign_in_required";
    /**
     * One day: 24 × 3600 × 1000 = 86,400,000 ms.
     */
    private static final long DAY_MILLIS = 24L * 3600L * 1000L;

    /**
     * Held in memory only, so it is lost when the process ends; volatile so a value set on another
     * thread is seen here.
     */
    private static volatile boolean pushDialogPending = false;

    private ApplicationStartupDialogTypeProvider() {
    }

    /** Marks that a push message arrived while the app was paused and waits for its dialog. */
    public static void setPushDialogPending(boolean pending) {
        pushDialogPending = pending;
    }

    /**
     * Sets whether the user must sign in again to keep remote app control, for example after an
     * upgrade from a version that did not need it. Kept across restarts until cleared.
     */
    public static void setRequired(boolean required) {
        // apply writes in the background; isSignInRequired reads the value back from the same
        // preferences file.
        getPreferences(MobileSecurityApplication.getContext()).edit().putBoolean(KEY_SIGN_IN_REQUIRED, required).apply();
    }

    public static ApplicationStartupDialogType getStartupDialogType(Context context) {
        if (pushDialogPending) {
            return ApplicationStartupDialogType.PushNotificationDialog;
        }

        // The statistics request comes as an extra of the launching intent; it is used once.
        if (context instanceof Activity) {
            Intent intent = ((Activity) context).getIntent();
            if (intent != null && intent.getBooleanExtra("intent_show_stats", false)) {
                // The extra is removed from the activity's own intent, so a later call on the same
                // activity no longer sees it.
                intent.removeExtra("intent_show_stats");
                return ApplicationStartupDialogType.Statistics;
            }
        }

        ApplicationSettings settings = ApplicationSettings.getInstance();

        String latestEula = settings.getString(ApplicationSettings.Key.LATEST_EULA_VERSION);
        // A blank latest version asks for nothing. Otherwise any difference from the accepted
        // version asks for acceptance again, and that includes having no accepted version at all.
        if (!TextUtils.isEmpty(latestEula) && !latestEula.equals(settings.getString(ApplicationSettings.Key.ACCEPTED_EULA_VERSION))) {
            return ApplicationStartupDialogType.EulaUpdated;
        }

        if (isSignInRequired(context)) {
            return ApplicationStartupDialogType.SafeLoginRequired;
        }

        // Reached only when every step above found nothing, so the shown time is stored only when
        // Subscribe really is the answer.
        if (isSubscribeDue(settings)) {
            return ApplicationStartupDialogType.Subscribe;
        }

        if (RateAndReviewRequestManager.isRequestDue(context)) {
            return ApplicationStartupDialogType.RateAndReviewRequest;
        }

        return ApplicationStartupDialogType.Home;
    }

    /** A sign-in done meanwhile settles the requirement for good. */
    private static boolean isSignInRequired(Context context) {
        SharedPreferences preferences = getPreferences(context);
        if (!preferences.getBoolean(KEY_SIGN_IN_REQUIRED, false)) {
            return false;
        }
        if (ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL)) {
            // The requirement returns only through another setRequired(true).
            preferences.edit().putBoolean(KEY_SIGN_IN_REQUIRED, false).apply();
            return false;
        }
        return true;
    }

    /**
     * The subscribe page opens by itself when the licence has lapsed and a purchase may be
     * offered, once a day at most; the time it last opened is kept in
     * EXPIRED_DIALOG_LAST_SHOWN_DATE.
     */
    private static boolean isSubscribeDue(ApplicationSettings settings) {
        DeviceLimitState stateManager = DeviceLimitState.getInstance();
        ServiceState state = stateManager.getEffectiveState();
        ServiceStateInfo info = stateManager.buildStatus();
        // Only an Expired level counts, and only when FeatureFlags allows offering the upgrade for
        // that state.
        if (info.level != ServiceStateInfo.StatusLevel.Expired || !FeatureFlags.shouldShowUpgrade(info, state)) {
            return false;
        }
        Date lastShown = settings.getDate(ApplicationSettings.Key.EXPIRED_DIALOG_LAST_SHOWN_DATE);
        long now = System.currentTimeMillis();
        // A last time in the future means the clock was turned back; the page is shown then too.
        if (lastShown != null && lastShown.getTime() <= now && now - lastShown.getTime() < DAY_MILLIS) {
            return false;
        }
        // Storing the time here makes the chain return Subscribe at most once a day, however often
        // MainActivity asks.
        settings.put(ApplicationSettings.Key.EXPIRED_DIALOG_LAST_SHOWN_DATE, new Date(now));
        return true;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}

/*
 * Backs the family-rules screen with an AppControlDatabase, taken from the sync manager or passed
 * in through the second constructor. Static methods start other screens and read sign-in, profile
 * and category flags from global settings singletons. Instance methods read the database for
 * app-control state and turn time limits and schedules into display strings. The two formatting
 * methods return null when there is nothing to show.
 */
package com.telteno.ms.ui.familyrules;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.concurrent.TimeUnit;

import app.scan.AppControlDatabase;
import app.scan.AppViewModel;
import app.scan.FeatureFlags;
import app.scan.SafeLoginLauncher;
import app.scan.SettingKey;
import app.scan.TimeLimit;
import app.scan.TimeLimitSchedule;
import app.scan.ProtectionManager;

public class FamilyRulesViewModel extends AppViewModel {
    /**
     * Read by the fragment for package counts, schedules and time left, as well as by the instance
     * methods here.
     */
    final AppControlDatabase settings;

    public FamilyRulesViewModel(Application paramApplication) {
        super(paramApplication);
        settings = ProtectionManager.getInstance().getSyncManager();
    }

    /**
     * Lets a caller supply the database instead of taking it from the sync manager.
     */
    public FamilyRulesViewModel(Application paramApplication, AppControlDatabase paramAppControlDatabase) {
        super(paramApplication);
        settings = paramAppControlDatabase;
    }

    static void openParentalControl(Context paramContext) {
        SafeLoginLauncher.startSafeFlow(paramContext);
    }

    static void openAlwaysAllowedApps(Context paramContext) {
        paramContext.startActivity(new Intent(paramContext, AlwaysAllowedAppsActivity.class));
    }

    /**
     * Both flags must be set, so a parent profile or a user who has not signed in gets the
     * non-child screen.
     */
    static boolean isChildProfile() {
        ApplicationSettings localSettingsStore = ApplicationSettings.getInstance();
        return (localSettingsStore.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) && (localSettingsStore.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD));
    }

    static boolean isRemoteAppControlSignedIn() {
        ApplicationSettings localSettingsStore = ApplicationSettings.getInstance();
        return localSettingsStore.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL);
    }

    /**
     * Needs both the enable setting and the consent setting; either one missing makes app control
     * count as inactive.
     */
    final boolean isAppControlActive() {
        return (settings.getBooleanSetting(SettingKey.REMOTE_APP_CONTROL_ENABLED))
                && (settings.getBooleanSetting(SettingKey.HAS_APP_CONTROL_CONSENT));
    }

    /**
     * Because the literal checked is non-empty, the result is the stored category-control flag;
     * the fallback of true is never reached.
     */
    static boolean isControlEnabled() {
        ParentalControlSettings localSettingsStore = ParentalControlSettings.getInstance();
        FeatureFlags.getInstance();
        return (!"https://%1$s.safe.service.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty())
                ? localSettingsStore.getBoolean(ParentalControlSettings.ParentalControlKey.CATEGORY_CONTROL_ENABLED) : true;
    }

    /**
     * Splits milliseconds into whole hours and leftover minutes. For example, 5,400,000 gives 1
     * and 30 and uses the two-argument string, while 3,600,000 uses the hours-only string.
     * Anything under 60,000, including 0, returns null.
     */
    final String formatTimeLimit(int paramInt) {
        Context localContext = this.context;
        int i = (int) TimeUnit.MILLISECONDS.toHours(paramInt);
        int j = (int) (TimeUnit.MILLISECONDS.toMinutes(paramInt) - TimeUnit.HOURS.toMinutes(i));
        String str = null;
        if (i > 0) {
            if (j > 0) {
                str = localContext.getString(2131755296, new Object[]{Integer.valueOf(i), Integer.valueOf(j)});
            } else {
                str = localContext.getString(2131755295, new Object[]{Integer.valueOf(i)});
            }
        } else if (j > 0) {
            str = localContext.getString(2131755297, new Object[]{Integer.valueOf(j)});
        }
        return str;
    }

    final String formatSchedule(TimeLimitSchedule paramTimeLimitSchedule) {
        // A missing or empty list returns null.
        if ((paramTimeLimitSchedule.timeLimits == null) || (paramTimeLimitSchedule.timeLimits.size() == 0)) {
            return null;
        }
        int i;
        // With one range, its end is used; with two, the second range's end is used. Either way,
        // the start always comes from the first range, so two ranges show as one span from the
        // first start to the second end.
        if (paramTimeLimitSchedule.timeLimits.size() == 1) {
            i = paramTimeLimitSchedule.timeLimits.get(0).end;
        } else if (paramTimeLimitSchedule.timeLimits.size() == 2) {
            i = paramTimeLimitSchedule.timeLimits.get(1).end;
        } else {
            paramTimeLimitSchedule.timeLimits.size();
            i = 0;
        }
        int j = paramTimeLimitSchedule.timeLimits.get(0).start;
        // TimeLimit.format receives the end value before the start value.
        return TimeLimit.format(this.context, i, j);
    }
}

package com.telteno.ms.reputation;

import android.content.Context;

import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

/**
 * Tells whether web reputation checks run for pages opened in other browsers. The checks follow
 * the foreground browser through the accessibility service, so they need browsing protection
 * switched on and the accessibility service enabled.
 */
public final class WebReputationManager {
    /** Status: reputation checks run. */
    public static final int STATUS_ACTIVE = 0;

    /** Status: reputation checks cannot run (browsing protection off or accessibility off). */
    public static final int STATUS_UNAVAILABLE = -9;

    private WebReputationManager() {
    }

    /** Returns {@link #STATUS_ACTIVE} or {@link #STATUS_UNAVAILABLE}. */
    public static int getStatusCode() {
        Context context = MobileSecurityApplication.getAppContext();
        boolean protectionOn = ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION);
        if (!protectionOn || !FsAccessibility.isServiceEnabled(context)) {
            return STATUS_UNAVAILABLE;
        }
        return STATUS_ACTIVE;
    }
}

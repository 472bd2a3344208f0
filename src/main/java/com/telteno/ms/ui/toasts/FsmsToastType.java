/*
 * Maps each kind of the app's toast to the FsmsNotification switch that governs it, and decides
 * whether the toast may be shown by combining that switch with the app-wide notifications switch.
 */
package com.telteno.ms.ui.toasts;

import com.telteno.ms.settings.FsmsNotification;

/**
 * The kinds of the app's own toasts, each switched on and off with the notification switch of
 * the settings screen that covers it.
 */
public enum FsmsToastType {
    /** An installed app was scanned and found safe. */
    TOAST_SAFE_APP(FsmsNotification.SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION),
    /** The system browser was opened while the safe browser is enforced. */
    TOAST_BROWSER_ENFORCEMENT(FsmsNotification.SHOW_BROWSER_ENFORCEMENT_NOTIFICATION),
    /** A trusted banking site was opened under banking protection. */
    TOAST_BANKING(FsmsNotification.SHOW_TRUSTED_BANKING_SITE_NOTIFICATION),
    /** A child's device time is running out; it has no switch of its own. */
    TOAST_TIME_LIMITS(FsmsNotification.SHOW_APP_NOTIFICATIONS);

    /** The notification switch of this toast; its channel also gives the toast's sound. */
    public final FsmsNotification notification;

    FsmsToastType(FsmsNotification notification) {
        this.notification = notification;
    }

    /** Shown only while the app's notifications and this toast's own switch are both on. */
    public boolean isEnabled() {
        // TOAST_TIME_LIMITS is mapped to SHOW_APP_NOTIFICATIONS itself, so both checks read the
        // same switch and it depends on that one alone; every other type needs both switches on.
        return FsmsNotification.SHOW_APP_NOTIFICATIONS.isEnabled() && notification.isEnabled();
    }
}

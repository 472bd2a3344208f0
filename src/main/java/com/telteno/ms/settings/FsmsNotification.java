package com.telteno.ms.settings;

/**
 * The notification switches of the settings screen, kept as bits of APP_NOTIFICATIONS.
 */
public enum FsmsNotification {
    SHOW_APP_NOTIFICATIONS,
    SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION,
    SHOW_WIFI_WARN_NOTIFICATION,
    SHOW_TRUSTED_BANKING_SITE_NOTIFICATION,
    SHOW_BROWSER_ENFORCEMENT_NOTIFICATION,
    SHOW_IN_APP_PUSH_NOTIFICATION;

    /** Every notification starts switched on. */
    public static int getDefaultNotifications() {
        return (1 << values().length) - 1;
    }
}

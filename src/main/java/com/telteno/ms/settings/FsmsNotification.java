/*
 * Each constant owns the bit at its ordinal in the single APP_NOTIFICATIONS integer. The
 * declaration order therefore fixes the stored layout: reordering or inserting constants would
 * change which stored bit belongs to which switch. Reads and writes go straight to
 * ApplicationSettings with no caching.
 */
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
        // Six constants give (1 << 6) - 1 = 63, binary 111111, with every bit set.
        return (1 << values().length) - 1;
    }

    /** Whether this notification is switched on (its bit in APP_NOTIFICATIONS is set). */
    public boolean isEnabled() {
        // Example: SHOW_WIFI_WARN_NOTIFICATION has ordinal 2, so it tests the bit worth 4. A
        // stored value of 59 (binary 111011) reads as off.
        return (ApplicationSettings.getInstance().getInt(ApplicationSettings.Key.APP_NOTIFICATIONS) & (1 << ordinal())) != 0;
    }

    /** Switches this notification on or off; the settings' listeners hear the change. */
    public void setEnabled(boolean enabled) {
        // The class lock makes reading, changing and writing one step among callers of setEnabled,
        // so two switches flipped at once keep both bits. Writes that bypass this method are not
        // covered by the lock.
        synchronized (FsmsNotification.class) {
            ApplicationSettings settings = ApplicationSettings.getInstance();
            int bits = settings.getInt(ApplicationSettings.Key.APP_NOTIFICATIONS);
            // Example: clearing SHOW_APP_NOTIFICATIONS, the bit worth 1, turns 63 into 62 and
            // leaves the other bits as they were.
            bits = enabled ? bits | (1 << ordinal()) : bits & ~(1 << ordinal());
            settings.put(ApplicationSettings.Key.APP_NOTIFICATIONS, bits);
        }
    }

    /** Whether the user wants the app's notifications at all ({@link #SHOW_APP_NOTIFICATIONS}). */
    public static boolean isAppNotificationsEnabled() {
        return SHOW_APP_NOTIFICATIONS.isEnabled();
    }

    /**
     * The notification channel that this notification's messages go to (API 26 and up), as
     * NotificationManagerHelper creates them; null for switches without a channel of their own,
     * or when the channel does not exist yet.
     */
    public android.app.NotificationChannel getChannel() {
        final String channelId;
        switch (this) {
            case SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION:
                channelId = "com.telteno.z2.nc.040.installed_app_safe";
                break;
            case SHOW_BROWSER_ENFORCEMENT_NOTIFICATION:
                channelId = "com.telteno.z2.nc.060.browsing";
                break;
            case SHOW_TRUSTED_BANKING_SITE_NOTIFICATION:
                channelId = "com.telteno.z2.nc.080.banking";
                break;
            default:
                return null;
        }
        final android.app.NotificationManager manager = (android.app.NotificationManager)
                com.telteno.ms.engine.MobileSecurityApplication.getContext()
                        .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // A missing notification service also gives null, just as a channel that has not been
        // created does.
        return manager != null ? manager.getNotificationChannel(channelId) : null;
    }
}

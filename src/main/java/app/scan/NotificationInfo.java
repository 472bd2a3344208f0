/*
 * Mutable holder for a notification's texts, category, severity, icon, tap intent and action list;
 * the constructor starts with an empty action list and a default drawable icon.
 */
package app.scan;

import android.app.PendingIntent;

import androidx.core.app.NotificationCompat;

import com.telteno.ms.frontier.sa2.R;

import java.util.LinkedList;

/**
 * Notification data together with the events behind it.
 */
public final class NotificationInfo {
    public PendingIntent contentIntent;
    int category;
    int severity;
    int icon;
    String detail;
    String ticker;
    String text;
    String title;
    String summary;
    LinkedList<NotificationCompat.Action> events;

    public NotificationInfo() {
        this.events = new LinkedList<>();
        this.icon = R.drawable.ultralight_notification_scanning_icon;
    }
}

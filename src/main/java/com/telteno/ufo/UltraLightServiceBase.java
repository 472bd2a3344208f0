/*
 * Ties the service's foreground state to the engine's ongoing notification through two calls.
 */
package com.telteno.ufo;

import android.app.Notification;
import android.app.Service;

import androidx.core.app.ServiceCompat;

/**
 * Base of the scan engine's service. The engine shows its ongoing notification through it
 * (app.scan.ScanNotifier): while the notification is posted the service runs in the foreground,
 * and clearing it leaves the foreground and removes the notification.
 */
public abstract class UltraLightServiceBase extends Service {

    public void postNotification(int id, Notification notification) {
        // A repeated call with the same id replaces the posted notification.
        startForeground(id, notification);
    }

    public void clearNotification() {
        // The service keeps running after leaving the foreground.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    }
}

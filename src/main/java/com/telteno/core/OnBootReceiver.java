/*
 * Reacts to the broadcast it is registered for by restoring state that a restart loses. It resets
 * the browsing history and re-registers the user-present receiver when the lock command can be
 * used. It also shows the infection, Safe sign-in and new-EULA notifications again, each behind
 * its own settings or feature check.
 */
package com.telteno.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;

import app.scan.AntiTheftManager;
import app.scan.AntiTheftSettings;
import app.scan.FeatureFlags;
import app.scan.EulaVersionFetcher;
import app.scan.NotificationManagerHelper;
import app.scan.ProtectionFeature;
import app.scan.ProtectionManager;
import app.scan.UserPresentReceiver;

public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Clear browsing history when phone restarts
        ProtectionManager.getInstance().resetBrowsingHistory();

        ApplicationSettings settings = ApplicationSettings.getInstance();

        // Register the user presence receiver if the lock command is available
        AntiTheftManager atm = AntiTheftManager.getInstance();
        // Both conditions must hold: the lock command is among the enabled anti-theft commands,
        // and the device supports it.
        boolean isLockSupported = atm.getCommands().getEnabledCommands().contains(AntiTheftSettings.Command.COMMAND_LOCK) && atm.isCommandSupported(AntiTheftSettings.Command.COMMAND_LOCK);
        if (isLockSupported) {
            UserPresentReceiver.register(MobileSecurityApplication.getInstance());
        }

        // Show the infection notification again
        if (ProtectionFeature.ANTI_VIRUS.isActive(context)) {
            if (settings.getBoolean(Key.INFECTION_STATUS)) {
                NotificationManagerHelper notification = new NotificationManagerHelper(context);
                notification.show(-5);
            }
        }

        // Check if user needs to login to safe
        boolean isUserSignedIn = settings.getBoolean(Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL);
        FeatureFlags.getInstance();
        // The literal is non-empty, so this is true and only the sign-in state decides the branch
        // below.
        boolean isServiceAvailable = !"https://%1$s.gateway.example/client-api/v3/clients/me/products/service".isEmpty();

        if (isServiceAvailable && !isUserSignedIn) {
            boolean isChild = settings.getBoolean(Key.IS_SAFE_USER_PROFILE_TYPE_CHILD);
            // A child profile or active parental control is enough on its own to show the sign-in
            // notification.
            if (isChild || ProtectionFeature.PARENTAL_CONTROL.isActive(context)) {
                NotificationManagerHelper notification = new NotificationManagerHelper(context);
                notification.show(-49);
                // ProtectionManager then listens to the settings, so that signing in cancels the
                // notification.
                settings.addListener(ProtectionManager.getInstance());
            }
        }

        // post new EULA notification if needed
        if (EulaVersionFetcher.needsFetch()) {
            NotificationManagerHelper notification = new NotificationManagerHelper(context);
            notification.show(-51);
        }

    }

}

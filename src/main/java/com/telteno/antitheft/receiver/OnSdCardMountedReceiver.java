/*
 * Storage-mount receiver that, on ACTION_MEDIA_MOUNTED only, starts RemoteATService with its check
 * action; a failed start is swallowed so the broadcast never crashes the app.
 */
package com.telteno.antitheft.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.antitheft.RemoteATService;

/**
 * Enabled by AntiTheftManager only while Finder listens. A mounted storage card is, for an app
 * kept on it, the first moment it can run after boot, so it asks RemoteATService to check the
 * remote anti-theft channel.
 */
public class OnSdCardMountedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions may reach this receiver; only a mount starts the check.
        if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
            Intent check = new Intent(context, RemoteATService.class);
            // The service tells its work apart by this action string, so it must match what
            // RemoteATService expects.
            check.setAction("com.telteno.ms.remote.at.CHECK");
            try {
                context.startService(check);
            } catch (IllegalStateException e) {
                // From API 26 a background app may not start services; the check then runs at the
                // next app start or unlock.
            }
        }
    }
}

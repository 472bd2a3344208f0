/*
 * Decides, each time it is started, whether the anti-theft push receiver should be registered.
 * Finder must be active and remote anti-theft enabled to turn it on; anything else turns it off.
 * The intent's action is never read, so every start checks the state again.
 */
package com.telteno.ms.antitheft;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.scan.AntiTheftManager;
import app.scan.FcmHelper;
import app.scan.ProtectionFeature;

/**
 * Keeps the channel for remote anti-theft messages open: on action
 * com.telteno.ms.remote.at.CHECK (startup, SD card mounted) or ...USER_PRESENT (unlock) it
 * registers the anti-theft push receiver while Finder is active and remote anti-theft is allowed,
 * and removes it otherwise. Then it stops.
 */
public class RemoteATService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The receiver lives as long as the process, so it is registered on the application.
        Context app = getApplicationContext();
        if (ProtectionFeature.FINDER.isActive(app)
                && AntiTheftManager.getInstance().getCommands().isRemoteAntitheftEnabled()) {
            FcmHelper.startAntitheft(app);
        } else {
            FcmHelper.stopAntitheft(app);
        }
        // Stopping by startId leaves the service running if a newer start arrived meanwhile.
        // START_NOT_STICKY means the system does not restart it after the process is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

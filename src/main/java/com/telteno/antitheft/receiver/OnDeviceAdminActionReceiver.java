/*
 * Device-admin receiver whose three callbacks (enabling, disabling and a password change) all end
 * in the same lock-state refresh, so the lock state is read again through AntiTheftManager's
 * singleton whatever changed.
 */
package com.telteno.antitheft.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import app.scan.AntiTheftManager;

/**
 * The app's device administrator. When admin rights or the screen lock change, the lock state is
 * read again and its listeners are told (AntiTheftManager then asks for a new screen lock if the
 * device became insecure).
 */
public class OnDeviceAdminActionReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        refreshLockState();
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        refreshLockState();
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        refreshLockState();
    }

    /**
     * Shared by every callback; the argument is passed as true on every path.
     */
    private static void refreshLockState() {
        AntiTheftManager.getInstance().getLockState().refreshDeviceSecure(true);
    }
}

package com.telteno.ms.push;

import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;

import app.scan.ActivationState;
import app.scan.NotificationType;
import app.scan.ProtectionManager;
import app.PushCallback;

/**
 * Callback for unregistering. On success it clears the stored push client id and removes the push
 * receiver.
 */
class PushService$2 implements PushCallback {
    private PushService service;

    PushService$2(PushService push) {
        this.service = push;
    }

    @Override
    public final void onSuccess(Object o) {
        ActivationState.loadState();
        // Clear the stored client id and stop receiving push messages
        ApplicationSettings.getInstance().setString(Key.PUSH_CLIENT_ID, (String) null);
        Context context = MobileSecurityApplication.getContext();
        ProtectionManager.getInstance().unregisterFeatureReceiver(context, NotificationType.PUSH_BACKROUND);
    }

    /**
     * On failure, the client id and receiver are kept as they are.
     */
    @Override
    public final void onFailure(Throwable throwable) {
        (new Object[1])[0] = throwable.getMessage();
        PushService.onRegistrationDone();
    }
}

/*
 * Turns each non-empty text handed to onResult into a new notification stamped with the current
 * time.
 */
package com.telteno.ms.engine;

import android.content.Context;
import android.text.TextUtils;

import app.scan.NotificationManagerHelper;
import app.scan.ResultListener;

/**
 * Shows a message that the service provider pushed to the user. MessageToUserHandler stores the
 * text of a "message_to_user" push in ProtectionManager's PrimaryStore, which hands every stored
 * message to this listener; it is registered there when protection starts. The message appears as
 * the insistent text notification (NotificationManagerHelper type -18), which keeps sounding until
 * the user opens or dismisses it.
 */
public final class MspPushReceivedHandler implements ResultListener {
    private final Context context;

    public MspPushReceivedHandler(Context context) {
        // Keeping the application context means the listener never holds on to the activity that
        // created it.
        this.context = context.getApplicationContext();
    }

    /** Receives the text of a stored message; an empty one is not shown. */
    @Override
    public void onResult(String message) {
        // Null and empty text both stop here.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // Type -18 takes two arguments: the text, and the time it arrived.
        new NotificationManagerHelper(context).show(-18, message, System.currentTimeMillis());
    }
}

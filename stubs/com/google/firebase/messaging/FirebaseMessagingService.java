// Stand-in (not the real library): Firebase is a Google service and is not rebuilt here; see the class comment.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's FirebaseMessagingService (com.google.firebase:firebase-messaging, not
 * on Maven Central). FCM is not rebuilt here and nothing delivers its messages: a message reaches
 * the service only when a test hands it to {@link #onMessageReceived}, as the system would.
 */
public abstract class FirebaseMessagingService extends Service {

    /** Called for each message delivered to the app. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when a new registration token was made. */
    public void onNewToken(String token) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}

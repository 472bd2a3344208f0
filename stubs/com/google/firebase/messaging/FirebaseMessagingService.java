// Stand-in (not the real library): Firebase is a Google service and is not rebuilt here; see the class comment.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for Firebase's FirebaseMessagingService (com.google.firebase:firebase-messaging, not
 * on Maven Central). FCM is not rebuilt here: a message reaches the service only when it is
 * started the way the system delivers one, with an intent of action
 * com.google.android.c2dm.intent.RECEIVE (or com.google.firebase.MESSAGING_EVENT) whose extras are
 * the message; action com.google.firebase.messaging.NEW_TOKEN with extra "token" reports a new
 * token. The callbacks run one at a time on a background thread, as in Firebase.
 */
public abstract class FirebaseMessagingService extends Service {
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(java.lang.Runnable r) {
            Thread thread = new Thread(r, "Firebase-Messaging-Intent-Handle");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** Called for each message delivered to the app. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when a new registration token was made. */
    public void onNewToken(String token) {
    }

    @Override
    public final int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new java.lang.Runnable() {
            @Override
            public void run() {
                try {
                    handleIntent(intent);
                } finally {
                    stopSelfResult(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_NEW_TOKEN.equals(action)) {
            onNewToken(intent.getStringExtra("token"));
        } else if (ACTION_RECEIVE.equals(action) || ACTION_MESSAGING_EVENT.equals(action)) {
            // only data messages ("gcm" or no type) carry a payload for the app
            String type = intent.getStringExtra("message_type");
            if (type == null || "gcm".equals(type)) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}

// Stand-in (not the real library): Firebase is a Google service and is not rebuilt here; see the class comment.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for Firebase's FirebaseMessaging (com.google.firebase:firebase-messaging, not on
 * Maven Central). Firebase Cloud Messaging is a Google service that commands devices and is not
 * rebuilt here: the registration token is made locally (random, kept until deleted) and nothing
 * is sent anywhere. Only the members the app's code calls.
 */
public final class FirebaseMessaging {
    private static final String PREFERENCES = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";
    private static FirebaseMessaging instance;

    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(java.lang.Runnable r) {
            Thread thread = new Thread(r, "Firebase-Messaging-Io");
            thread.setDaemon(true);
            return thread;
        }
    });

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** The messaging instance of the default FirebaseApp. */
    public static synchronized FirebaseMessaging getInstance() {
        // Kept once for the process and tied to the first default app's context, while Firebase
        // takes it from the current default app's components.
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null) {
            instance = new FirebaseMessaging(app.getApplicationContext());
        }
        return instance;
    }

    /** The device's registration token, made on first request; completes on a background thread. */
    public Task<String> getToken() {
        final TaskCompletionSource<String> source = new TaskCompletionSource<>();
        executor.execute(new java.lang.Runnable() {
            @Override
            public void run() {
                String token;
                synchronized (FirebaseMessaging.this) {
                    token = preferences().getString(KEY_TOKEN, null);
                    if (token == null) {
                        // A token made here never reaches FirebaseMessagingService.onNewToken,
                        // which Firebase calls when it gets a new token.
                        token = newToken();
                        preferences().edit().putString(KEY_TOKEN, token).commit();
                    }
                }
                // The task always succeeds here, while Firebase's fails when no token can be
                // fetched.
                source.setResult(token);
            }
        });
        return source.getTask();
    }

    /** Deletes the registration token; the next getToken makes a new one. */
    public Task<Void> deleteToken() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        executor.execute(new java.lang.Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseMessaging.this) {
                    preferences().edit().remove(KEY_TOKEN).commit();
                }
                source.setResult(null);
            }
        });
        return source.getTask();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** A token of FCM's shape: an installation id, a colon and a random part. */
    private static String newToken() {
        SecureRandom random = new SecureRandom();
        byte[] installation = new byte[16];
        byte[] body = new byte[105];
        random.nextBytes(installation);
        random.nextBytes(body);
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString(installation, flags).substring(0, 22) + ":APA91b"
                + Base64.encodeToString(body, flags);
    }
}

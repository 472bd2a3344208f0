// Stand-in (not the real library): Firebase is a Google service and is not rebuilt here; see the class comment.
package com.google.firebase;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common, not on Maven
 * Central). Firebase is a Google service and is not rebuilt here: this only keeps the default
 * app's options, as the app's code reads and replaces them. Like Firebase's start-up provider,
 * the default app is made from the google-services string resources on first use. Only the
 * members the app's code uses.
 */
public final class FirebaseApp {
    private static final Object LOCK = new Object();
    private static FirebaseApp defaultApp;

    /** Set once {@link #delete()} was called; a deleted app must not be used. */
    public final AtomicBoolean deleted = new AtomicBoolean(false);
    /**
     * A public field here, while Firebase keeps the options private and hands them out only
     * through getOptions().
     */
    public final FirebaseOptions options;
    private final Context applicationContext;

    private FirebaseApp(Context applicationContext, FirebaseOptions options) {
        this.applicationContext = applicationContext;
        this.options = options;
    }

    /**
     * The default app.
     *
     * @throws IllegalStateException if it could not be made (no google_app_id resource)
     */
    public static FirebaseApp getInstance() {
        synchronized (LOCK) {
            if (defaultApp == null) {
                Context context = currentApplication();
                FirebaseOptions options = context == null ? null : FirebaseOptions.fromResource(context);
                if (options == null) {
                    throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                            + "Make sure to call FirebaseApp.initializeApp(Context) first.");
                }
                defaultApp = new FirebaseApp(context.getApplicationContext(), options);
            }
            return defaultApp;
        }
    }

    /**
     * Makes the default app with the given options.
     *
     * @throws IllegalStateException if a default app exists that was not deleted
     */
    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        synchronized (LOCK) {
            if (defaultApp != null && !defaultApp.deleted.get()) {
                throw new IllegalStateException("FirebaseApp name [DEFAULT] already exists!");
            }
            defaultApp = new FirebaseApp(context.getApplicationContext(), options);
            return defaultApp;
        }
    }

    /** The application context the app was made with. */
    public Context getApplicationContext() {
        return applicationContext;
    }

    /** Deletes the app; the default app can then be made again with initializeApp. */
    public void delete() {
        // Only marks the app and drops it as the default here, while Firebase's delete also
        // notifies the lifecycle listeners added to the app.
        if (deleted.compareAndSet(false, true)) {
            synchronized (LOCK) {
                if (defaultApp == this) {
                    defaultApp = null;
                }
            }
        }
    }

    /** The running application, as Firebase's start-up provider would receive it. */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}

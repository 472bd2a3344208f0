/*
 * Static helpers for push messaging. They read the stored registration ID, check Google Play
 * services, report registration state as a bit mask, hand an FCM token to a registration intent
 * service, attach or detach the antitheft receiver, and rebuild the default Firebase app when its
 * options lack a project ID. The antitheft start and stop methods share the static registered
 * flag, so stop acts only after a successful start.
 */
package app.scan;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.telteno.fcm.FcmRegistrationIntentService;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

/**
 * Helper class for FCM.
 */
public final class FcmHelper {

    /**
     * True after registerFeatureReceiver succeeds and until stopAntitheft unregisters. A false
     * return leaves it false, so the next start tries again.
     */
    private static boolean registered = false;

    /**
     * Provides client ID for FCM.
     *
     * @param context context
     * @return client ID for FCM
     */
    public static String getClientId(Context context) {
        return FsmsUpdateInformation.getInstance(context).getRegistrationId();
    }

    /**
     * Checks if Google play services is available.
     *
     * @param context context
     * @return true if play services is available
     */
    public static boolean isPlayServicesAvailable(Context context) {
        // A status of 0 from the Play services check is treated as available.
        return GoogleApiAvailabilityUtil.instance.getPlayServicesStatus(context) == 0;
    }

    /**
     * Provides registration status as a bit mask.
     *
     * @return status
     */
    public static int getRegistrationStatus() {
        // Bits are 4 for Play services available, 2 for a stored registration ID, 1 for
        // FCM_CLIENT_ID set and 8 for PUSH_CLIENT_ID set. For example, services available with
        // only a registration ID stored gives 4 + 2 = 6.
        int status = 0;
        if (GoogleApiAvailabilityUtil.instance.getPlayServicesStatus(MobileSecurityApplication.getContext()) == 0)
            status += 4;
        if (!TextUtils.isEmpty(FsmsUpdateInformation.getInstance(FeatureFlags.getInstance().context).getRegistrationId()))
            status += 2;
        if (!TextUtils.isEmpty(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.FCM_CLIENT_ID)))
            status += 1;
        if (!TextUtils.isEmpty(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.PUSH_CLIENT_ID)))
            status += 8;
        return status;
    }

    public static void registerFcmToken(boolean silentUpdate, String token) {
        Context context = MobileSecurityApplication.getContext();
        Intent intent = new Intent(context, FcmRegistrationIntentService.class);
        // Uses the forced action when silentUpdate is true, otherwise the normal one. The token
        // travels in the key_fcm_token extra and the service does the work.
        intent.setAction(silentUpdate ? "register_forced" : "register");
        intent.putExtra("key_fcm_token", token);
        FcmRegistrationIntentService.enqueue(context, intent);
    }


    public static void startAntitheft(Context context) {
        if (!registered) {
            MessageToUserHandler receiver = new MessageToUserHandler();
            registered = ProtectionManager.getInstance().registerFeatureReceiver(context, receiver, NotificationType.ANTITHEFT_FINDER);
        }
    }

    public static void stopAntitheft(Context context) {
        if (registered) {
            ProtectionManager.getInstance().unregisterFeatureReceiver(context, NotificationType.ANTITHEFT_FINDER);
            registered = false;
        }
    }

    /**
     * Re-initializes the default Firebase app with a project ID when it has none.
     */
    public static void initFirebase(Context context) {
        // Each getInstance result is checked for deletion before use and fails with
        // IllegalStateException if deleted.
        if (FirebaseApp.getInstance().deleted.get()) {
            throw new IllegalStateException("FirebaseApp was deleted");
        }
        FirebaseApp app = FirebaseApp.getInstance();
        if (app.deleted.get()) {
            throw new IllegalStateException("FirebaseApp was deleted");
        }
        // Only an app with no project ID is rebuilt. Its options are copied and the project ID is
        // set, and an empty application ID or API key fails with IllegalArgumentException before
        // anything is deleted.
        if (app.options.projectId == null) {
            FirebaseApp defaultApp = FirebaseApp.getInstance();
            if (defaultApp.deleted.get()) {
                throw new IllegalStateException("FirebaseApp was deleted");
            }
            FirebaseOptions currentOptions = defaultApp.options;
            FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
            builder.projectId = "YOUR_PROJECT_ID";
            String applicationId = currentOptions.applicationId;
            if (TextUtils.isEmpty(applicationId)) {
                throw new IllegalArgumentException("ApplicationId must be set.");
            }
            builder.applicationId = applicationId;
            String apiKey = currentOptions.apiKey;
            if (TextUtils.isEmpty(apiKey)) {
                throw new IllegalArgumentException("ApiKey must be set.");
            }
            builder.apiKey = apiKey;
            builder.databaseUrl = currentOptions.databaseUrl;
            builder.gaTrackingId = currentOptions.gaTrackingId;
            builder.gcmSenderId = currentOptions.gcmSenderId;
            builder.storageBucket = currentOptions.storageBucket;
            FirebaseOptions firebaseOptions = new FirebaseOptions(builder.applicationId, builder.apiKey,
                    builder.databaseUrl, builder.gaTrackingId, builder.gcmSenderId, builder.storageBucket,
                    builder.projectId);

            // The current default app is deleted first because initializeApp can only register a
            // new app under the default name once that name is free.
            FirebaseApp.getInstance().delete();
            FirebaseApp.initializeApp(context.getApplicationContext(), firebaseOptions);
        }
    }

}

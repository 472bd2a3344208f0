package com.telteno.fcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.JobIntentService;

import com.telteno.common.PackageUtility;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.push.PushService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.tracking.ITrackingHelper;
import com.telteno.ms.tracking.TrackingHelper;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.scan.FcmHelper;
import app.scan.FeatureFlags;
import app.scan.MessageType;
import app.scan.NamedThreadFactory;
import app.scan.RegistrationClient;
import app.scan.TokenDeleteTask;
import app.scan.UpdateRequestBuilder;

/**
 * Registers and unregisters the FCM token of the device.
 * The token is stored to the settings, sent to the update server and passed
 * on to PushService.
 */
public class FcmRegistrationIntentService extends JobIntentService {

    private Context context;
    /**
     * Play services availability is checked once, at construction, for the life of this instance.
     */
    private final boolean servicesAvailable;

    /**
     * Initialize service with app context and check for Firebase-play-services.
     */
    public FcmRegistrationIntentService() {

        context = MobileSecurityApplication.getInstance();
        servicesAvailable = FcmHelper.isPlayServicesAvailable(context);
    }

    /**
     * Analyze intent action and perform correct task.
     *
     *                  Action specifies task to target.
     *                  register: registers the token unless the stored registration is up to date
     *                  register_forced: clears the stored registration and registers the token
     *                  unregister: deletes the token and clears the stored registration
     * @param intent    Intent from caller. Holds information about handled task.
     */
    @Override
    public final void onHandleWork(Intent intent) {

        if (intent == null)
            return;

        String action = intent.getAction();

        if (action == null || action.isEmpty()) {
            return;
        }

        String token = intent.getStringExtra("key_fcm_token");

        // Only unregistration may run without a token. Every other action needs a non-empty token.
        if (!action.equals("unregister") && (token == null || token.isEmpty())) {
            // Nothing to do
            return;
        }

        if ("register".equals(action)) {
           handleRegistration(false, token);
        } else if ("register_forced".equals(action)) {
            handleRegistration(true, token);
        } else if ("unregister".equals(action)) {
            // Unregistration acts only on a registration that is current for this app version.
            // Anything else leaves the state as it is.
            if (servicesAvailable &&
                    isRegistrationCurrent(context)) {

                /* Delete the token from Firebase and clear the stored registration */

                FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
                TaskCompletionSource task = new TaskCompletionSource();
                // The token deletion runs asynchronously on its own thread. The stored
                // registration is cleared below without waiting for it.
                Executor executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("Firebase-Messaging-Network-Io"));
                executor.execute(new TokenDeleteTask(firebaseMessaging, task));

                ApplicationSettings.getInstance().clearFcmClientId();
                ApplicationSettings.getInstance().clearFcmRegistrationAppVersion();
                sendPushAction("unregister", null);
                FcmHelper.stopAntitheft(context);
            }
        }
    }

    /********************************
     * Private methods of the service
     ********************************/

    /**
     * Store received FCM Token to local store, send data to client server and start antitheft service
     *
     * @param token token to be stored locally and to server
     *
     * @return true always, no matter the fail cases
     */
    private boolean registerWithServer(String token) {

        String appVersion = PackageUtility.getAppVersion(context);
        // The token and app version are committed before the server call, so they stay stored even
        // if the server request fails.
        ApplicationSettings.getInstance().beginBatch();
        ApplicationSettings.getInstance().setString(ApplicationSettings.Key.FCM_CLIENT_ID, token);
        ApplicationSettings.getInstance().setString(ApplicationSettings.Key.FCM_REGISTRATION_APP_VERSION, appVersion);
        ApplicationSettings.getInstance().commitBatch();

        Object[] logArgs = new Object[2];
        logArgs[0] = token;
        logArgs[1] = appVersion;
        Boolean result = false;

        // An empty token skips the server request but still goes on to PushService and anti-theft
        // below.
        if (token != null && token.length() > 0) {
            InputStream instream = null;
            try {
                RegistrationClient client = new RegistrationClient(context);
                String buildUrl = client.request.buildUrl(MessageType.mmtSendGoogleCloudClientId);
                UpdateRequestBuilder builder = client.request;
                Hashtable<String, String> params = new Hashtable<>();
                FsmsUpdateInformation information = FsmsUpdateInformation.getInstance(builder.context);
                String key = information.getKey();
                params.put("KEY",key);

                // The token is non-null at this point, so the request is always a registration.
                if (token == null) {
                    params.put("TYPE","GCMUNREGISTER");
                } else {
                    params.put("TYPE","GCMREGISTER");
                    params.put("REGISTRATION_KEY", token);
                }
                String appendQuery = RegistrationClient.buildUrl(buildUrl, UpdateRequestBuilder.encodeParams(params));
                URL url = new URL(appendQuery);
                instream = client.openResponseStream(client.transport.openConnection(url));

                // Success requires both a stream and HTTP 200. The result is not reported to the
                // caller.
                if  ((instream != null) && (client.transferStatus == 200)){
                    result = true;
                }
                boolean success = result;

                Object[] resultArgs = new Object[1];
                resultArgs[0] = success;
            } catch (IOException e) {
            } finally {
                if (instream != null) {
                    try {
                        instream.close();
                    } catch (IOException e) {

                    }
                }
            }


        }

        // Pass the registration on to PushService
        String action = "register";
        sendPushAction(action, token);

        FcmHelper.startAntitheft(context);

        // Returns true on every path, whatever the server replied.
        return true;
    }

    /**
     * Check if current push data needs update
     *
     * @param context application context
     * @return true if push data is up to date, false if push reqistration needs update
     * Update push registration if:
     * Application has updated on device
     * Device has not been registered before
     */
    private static boolean isRegistrationCurrent(Context context) {

        Object[] logTag = new Object[1];
        logTag[0] = "FcmRegistrationIntentService";

        String registrationId = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.FCM_CLIENT_ID);
        String savedVersion = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.FCM_REGISTRATION_APP_VERSION);
        String currentVersion = PackageUtility.getAppVersion(context);

        Object[] logArgs = new Object[3];
        logArgs[0] = registrationId;
        logArgs[1] = savedVersion;
        logArgs[2] = currentVersion;

        // A registration counts as current only when a client id is stored and it was saved under
        // the running app version. An app update therefore forces a new registration.
        return registrationId != null &&
                registrationId.length() > 0 // device is already registered
                && currentVersion.equals(savedVersion); // register only once per update
    }

    /**
     * Check that the device can handle FCM. If not, clear the stored registration and track the failure.
     * Otherwise register the token when forced or when the stored registration is out of date.
     *
     * @param forceReRegister   Clear the stored registration before registering
     * @param token             FCM token
     *
     */
    private void handleRegistration(boolean forceReRegister, String token) {

        boolean fcmSupported = false;
        if (servicesAvailable) {
            String clientId = FcmHelper.getClientId(FeatureFlags.getInstance().context);
            // FCM counts as supported only with play services and a non-empty configured client
            // id.
            fcmSupported = clientId != null && clientId.length() != 0;
        }

        if (!fcmSupported) {
            // Core cannot handle Google play services
            // or it lacks the google play push notification configuration.

            // Clear the stored FCM registration
            ApplicationSettings.getInstance().setString(ApplicationSettings.Key.FCM_CLIENT_ID, (String) null);
            // Clearing both keys makes a later isRegistrationCurrent() return false.
            ApplicationSettings.getInstance().setString(ApplicationSettings.Key.FCM_REGISTRATION_APP_VERSION, (String) null);

            ITrackingHelper helper = TrackingHelper.getInstance();
            Object registrationStatus = FcmHelper.getRegistrationStatus();
            String clientId = FcmHelper.getClientId(FeatureFlags.getInstance().context);
            // Event 65 records the failure along with both conditions that decided it.
            helper.trackEvent(65, registrationStatus, "Device or config fail. Fcm Available " + servicesAvailable + " FcmSupported " + (clientId != null && clientId.length() != 0));
        }
        else if (forceReRegister){
            // Clear the stored registration and register again
            ApplicationSettings.getInstance().setString(ApplicationSettings.Key.FCM_CLIENT_ID, (String) null);
            ApplicationSettings.getInstance().setString(ApplicationSettings.Key.FCM_REGISTRATION_APP_VERSION, (String) null);
            registerAndTrack(token);

        }
        else if (!isRegistrationCurrent(context)) {
            // 1) App version has changed
            // 2) Registration key is missing
            // Register in case App Version has changed.
            registerAndTrack(token);
        }
        else {
            // The registration is already current, so the stored id is only rechecked with
            // PushService and no server call is made.
            String registrationId = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.FCM_CLIENT_ID);
            String action = "check_register";
            sendPushAction(action, registrationId);

            FcmHelper.startAntitheft(context);
        }

    }

    /**
     * Register push data to service server and track done event.
     *
     * @param token fetched token from firebase
     *
     */
    private void registerAndTrack(String token){

        Object[] logTag = new Object[1];
        logTag[0] = "FcmRegistrationIntentService";

        registerWithServer(token);
        // Event 65 is tracked after every registration attempt, whatever the server outcome.
        TrackingHelper.getInstance().trackEvent(65, FcmHelper.getRegistrationStatus(), "");
    }

    /**
     * Send push action to PushService
     *
     * @param action    string that specifies action
     * @param clientId  Clients FCM token
     */
    private void sendPushAction(String action, String clientId)
    {
        Intent pushAction = new Intent(context, PushService.class);
        pushAction.setAction(action);
        pushAction.putExtra("client_id", clientId);

        PushService.enqueueWork(context, pushAction);
    }

    public static void enqueue(Context context, Intent work) {

        ComponentName componentName = new ComponentName(context, FcmRegistrationIntentService.class);
        PackageManager pm = context.getPackageManager();

        Object[] logArgs = new Object[2];
        logArgs[0] = FcmRegistrationIntentService.class.getSimpleName();
        logArgs[1] = Boolean.TRUE;

        // The component is enabled first if needed, because work cannot be enqueued to a disabled
        // service.
        if (pm.getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }

        // Job id 1000 must stay unique among the app's JobIntentService ids.
        enqueueWork(context, FcmRegistrationIntentService.class, 1000, work);
    }
}

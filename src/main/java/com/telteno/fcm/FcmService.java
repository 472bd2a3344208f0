package com.telteno.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.scan.FcmHelper;
import app.scan.FeatureFlags;
import app.scan.ProtectionManager;

/**
 * Receives FCM messages and token refreshes and forwards accepted messages inside the app.
 */
public class FcmService extends FirebaseMessagingService {

    /**
     * Receive new messages from FCM servers
     *
     * @param message           Message received from FCM server. Includes information notifying server contact and message data
     */
    @Override
    public final void onMessageReceived(RemoteMessage message) {

        String from = message.getFrom();
        Map<String, String> map= message.getData();

        android.os.Bundle data = new Bundle();
        // The string data map is copied into a Bundle so it can travel as an intent extra.
        for(Map.Entry<String,String> entry : map.entrySet()){
            data.putString(entry.getKey(), entry.getValue());
        }

        Context context = MobileSecurityApplication.getInstance();
        // Messages without data are dropped.
        if (data.isEmpty()) {
            // Ignore empty messages
        } else {
            readBundle(data);

            // A message with no sender is forwarded too. Only a sender that differs from the
            // configured client id is dropped.
            if (from != null &&
                    !from.equals(FcmHelper.getClientId(context))) {
                // Message originated from another sender
            } else {
                // forward message as an ordered broadcast
                Intent i = new Intent("98dfjkhf a97");
                i.putExtra("alhkd726  eq", data);
                // Setting the package limits the broadcast to receivers in this app.
                i.setPackage(getPackageName());
                // As an ordered broadcast, receivers run one at a time and the final receiver
                // always runs last, with -1 as the initial result code.
                sendOrderedBroadcast(i, null, new BroadcastReceiver() {
                    @Override
                    public final void onReceive(Context context, Intent intent) {
                        boolean abortBroadcast = getAbortBroadcast();
                        Object[] logArgs = new Object[1];
                        logArgs[0] = abortBroadcast;
                    }
                }, null, -1, null, null);
            }
        }
    }

    /**
     * FCM token has been refreshed.
     *
     * @param token new token fetched from FCM servers.
     */
    @Override
    public final void onNewToken(String token) {
        super.onNewToken(token);

        android.content.Context context = FeatureFlags.getInstance().context;
        String clientId = FcmHelper.getClientId(context);

        // The refreshed token is acted on only when an FCM client id is configured.
        if ((clientId != null) && (clientId.length() != 0)) {
            // Client id exists and is not empty
            ProtectionManager.getInstance().logMessage(true, token);
        }
    }

    private static void readBundle(android.os.Bundle bundle) {
        for (String key : bundle.keySet()) {
            // Every value is read once. The bundle itself is left unchanged.
            bundle.get(key);
        }
    }
}

/*
 * Runs PushService against a local PushServer: a register intent with a token stores the client id
 * the server assigned, a marketing message to FcmService with no screen in front is posted as a
 * notification, and an unregister intent removes both the server registration and the stored id.
 * The push_server_url property points the app at the server and is cleared in finally.
 */
package com.telteno.ms.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.telteno.ms.AppState;
import com.telteno.ms.settings.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import local.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    @Test
    public void theDeviceRegistersWithThePushServerAndUnregistersAgain() throws Exception {
        // Starts with no screens, so no screen is in front when the marketing message arrives.
        AppState.restartScreens();
        try (PushServer server = new PushServer()) {
            System.setProperty("push_server_url", server.url());
            // what FcmRegistrationIntentService hands on once it holds a token
            PushService push = Robolectric.buildService(PushService.class).create().get();
            // onHandleWork runs on the test thread, so registration is finished before the next
            // line reads the setting.
            push.onHandleWork(new Intent("register").putExtra("client_id", "token:1"));
            String clientId = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.PUSH_CLIENT_ID);
            // registered maps each token to the client id the server handed out.
            assertEquals(server.registered.get("token:1"), clientId);

            // a marketing push while no screen is in front becomes a notification
            Bundle marketing = new Bundle();
            marketing.putString("pns_message_type_id", "db_marketing");
            marketing.putString("pns_message_title", "Hello");
            marketing.putString("pns_message_body", "A message");
            // The message is built from a plain Bundle holding the pns_message_* keys the service
            // reads.
            Robolectric.buildService(com.telteno.fcm.FcmService.class).create().get()
                    .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(marketing));
            // Idling the main looper runs the message's posted handling so the notification is in
            // place.
            shadowOf(Looper.getMainLooper()).idle();
            android.app.NotificationManager notifications = (android.app.NotificationManager)
                    RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            assertEquals(1, shadowOf(notifications).getAllNotifications().size());

            push.onHandleWork(new Intent("unregister"));
            // Unregistering empties the server's table and clears the stored client id.
            assertTrue(server.registered.isEmpty());
            assertNull(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.PUSH_CLIENT_ID));
        } finally {
            System.clearProperty("push_server_url");
        }
    }
}

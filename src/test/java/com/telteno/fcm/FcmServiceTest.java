/*
 * Checks that FcmService shows a marketing push as a PushNotificationDialog on MainActivity while
 * that screen is in front. It also checks that a message without pns_message_type_id is dropped.
 * Setup accepts the initial EULA, stores a trial licence and grants location and notification
 * permissions before MainActivity is set up. The service is built once, and its onMessageReceived
 * is called directly with RemoteMessage bundles, idling the main looper after each.
 */
package com.telteno.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.telteno.ms.AppState;
import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.dialogs.PushNotificationDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {

    @After
    public void clearLicence() {
        AppState.clearLicence();
    }

    /**
     * Collects the PushNotificationDialog fragments added to the activity's own fragment manager;
     * child fragments are not searched.
     */
    private static List<PushNotificationDialog> pushDialogs(MainActivity main) {
        List<PushNotificationDialog> dialogs = new ArrayList<>();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PushNotificationDialog) {
                dialogs.add((PushNotificationDialog) fragment);
            }
        }
        return dialogs;
    }

    @Test
    public void aMarketingPushReachesTheAppInFrontAndAMalformedOneIsDropped() {
        // restartScreens marks the installation check as just done and leaves out the scan engine,
        // so MainActivity can start.
        AppState.restartScreens();
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED, true);
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FcmService fcm = Robolectric.buildService(FcmService.class).create().get();

        // the system hands the service a message without a type
        Bundle malformed = new Bundle();
        malformed.putString("pns_message_title", "Hello");
        fcm.onMessageReceived(new RemoteMessage(malformed));
        // Idling runs anything the service posted to the main thread, so an empty list means
        // nothing was shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pushDialogs(main).isEmpty());

        Bundle marketing = new Bundle();
        marketing.putString("pns_message_type_id", "db_marketing");
        marketing.putString("pns_message_title", "Hello");
        marketing.putString("pns_message_body", "A message");
        fcm.onMessageReceived(new RemoteMessage(marketing));
        shadowOf(Looper.getMainLooper()).idle();
        // The malformed message added no dialog, so get(0) is the marketing one, whose title view
        // shows pns_message_title.
        assertEquals("Hello", ((TextView) pushDialogs(main).get(0).getDialog().findViewById(R.id.txt_title)).getText().toString());
    }
}

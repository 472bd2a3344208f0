/*
 * Checks that screen views reach an analytics service only when tracking is allowed. Each test
 * restarts app state and starts a local analytics server that expects the bearer token "t0ken". It
 * then shows a screen and delivers a Doorman reply that names that server as the analytics
 * service, and reads the received events back as JSON. The server is closed after each test.
 */
package com.telteno.ms.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telteno.ms.AppState;
import com.telteno.ms.doorman.DoormanHelper;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.SafeWelcomeActivity;

import local.AnalyticsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * A fresh local server per test, closed in stop so no events leak into the next test.
     */
    private AnalyticsServer server;

    @Before
    public void start() throws Exception {
        AppState.restart();
        AppState.markInstallationChecked();
        server = new AnalyticsServer("t0ken");
    }

    @After
    public void stop() {
        server.close();
    }

    /** A screen is shown; then the Doorman reply names the analytics service, as DoormanHelper hands it on. */
    private ActivityController<SafeWelcomeActivity> showScreenThenReachTheService() {
        ActivityController<SafeWelcomeActivity> screen = Robolectric.buildActivity(SafeWelcomeActivity.class).setup();
        // The analytics entry is nested under allowed_apis and dis2, and its Authorization header
        // carries the same token the server was built with.
        DoormanHelper.getInstance().client.notifyListeners("{\"allowed_apis\":{\"dis2\":{\"analytics\":{\"service_url\":\""
                + server.url() + "\",\"headers\":{\"Authorization\":\"Bearer t0ken\"}}}}}");
        return screen;
    }

    /**
     * True when any event has a user_interaction object whose view_id equals the given view;
     * events without that object are skipped, because optJSONObject returns null for them.
     */
    private static boolean hasView(List<JSONObject> events, String view) {
        for (JSONObject event : events) {
            JSONObject interaction = event.optJSONObject("user_interaction");
            if (interaction != null && view.equals(interaction.optString("view_id"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aResumedScreenReachesTheAnalyticsServiceWhenStatisticsAreAllowed() throws Exception {
        // Tracking is allowed before the screen is shown, so its view can be reported.
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.TRACKING_ALLOWED, true);
        // Pausing the screen ends its view, after which two events are expected.
        showScreenThenReachTheService().pause();

        // Waits up to 5000 ms for two events; the first must be the launch event carrying the
        // client's tenant.
        List<JSONObject> events = server.awaitEvents(2, 5000);
        assertTrue(hasView(events, "msclient:view:safe_welcome_activity"));
        assertEquals("launch", events.get(0).getString("type"));
        assertEquals("YOUR_TENANT_ID", events.get(0).getJSONObject("client").getString("tenant"));
    }

    @Test
    public void nothingIsSentOfWhatHappenedBeforeStatisticsWereAllowed() throws Exception {
        showScreenThenReachTheService();
        // allowing later posts whatever was kept
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.TRACKING_ALLOWED, true);

        // Waits one second for a single event and expects none at all, because the screen was
        // shown while tracking was not yet allowed.
        assertTrue(server.awaitEvents(1, 1000).isEmpty());
    }
}

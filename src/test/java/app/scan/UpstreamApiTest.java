/*
 * Runs UpstreamApi against a local AnalyticsServer that accepts a single bearer token. It checks
 * what an event carries and how sending reacts to being switched off or refused. Each test
 * initialises the API with the application, enables sending, sets the client config, and gives
 * sendEvent the server address and headers before tracking a launch.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import local.AnalyticsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpstreamApiTest {

    @Test
    public void eventsReachTheAnalyticsServiceWithTheClientsStateUntilSendingIsTurnedOff() throws Exception {
        try (AnalyticsServer server = new AnalyticsServer("t0ken")) {
            UpstreamApi.init(RuntimeEnvironment.getApplication());
            UpstreamApi.setEnabled(true);
            // The second constructor argument comes back in the event as the client tenant.
            UpstreamApi.updateConfig(new SafeParcelReader("safe", "tenant-a", "en"));
            User user = new User();
            user.id = "user-1";
            UpstreamApi.setUser(user);
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer t0ken");
            // the service address, as the Doorman reply gives it, without a closing slash
            UpstreamApi.sendEvent(server.url().replaceAll("/$", ""), headers, null);
            UpstreamApi.trackLaunch();

            // awaitEvents waits up to 5000 ms for one event. The launch carries the tenant from
            // updateConfig and the id from setUser.
            List<JSONObject> events = server.awaitEvents(1, 5000);
            assertEquals("launch", events.get(0).getString("type"));
            assertEquals("tenant-a", events.get(0).getJSONObject("client").getString("tenant"));
            assertEquals("user-1", events.get(0).getJSONObject("user").getString("id"));

            // turned off, nothing more is sent
            UpstreamApi.setEnabled(false);
            UpstreamApi.trackLaunch();
            UpstreamApi.flush();
            // Fewer than two events means the launch tracked after setEnabled(false) was neither
            // sent by itself nor by flush.
            assertTrue(server.awaitEvents(2, 1000).size() < 2);
        }
    }

    @Test
    public void aRefusedPostKeepsItsEventsForTheNextPost() throws Exception {
        try (AnalyticsServer server = new AnalyticsServer("t0ken")) {
            UpstreamApi.init(RuntimeEnvironment.getApplication());
            UpstreamApi.setEnabled(true);
            UpstreamApi.updateConfig(new SafeParcelReader("safe", "tenant-b", "en"));
            String url = server.url().replaceAll("/$", "");
            HashMap<String, String> headers = new HashMap<>();
            // The header carries a token the server does not accept, so the flushed post is
            // refused.
            headers.put("Authorization", "Bearer expired");
            UpstreamApi.sendEvent(url, headers, null);
            UpstreamApi.trackLaunch();
            UpstreamApi.flush();
            // refused (401): kept, not dropped
            assertTrue(server.awaitEvents(1, 1000).isEmpty());

            // The same map is changed and passed to sendEvent again. The first launch then arrives
            // with no further trackLaunch, showing it was kept across the refusal.
            headers.put("Authorization", "Bearer t0ken");
            UpstreamApi.sendEvent(url, headers, null);
            assertEquals("launch", server.awaitEvents(1, 5000).get(0).getString("type"));
        }
    }
}

/*
 * Exercises the client-account services against a local CcrServer: service discovery through
 * DoormanService, push-id registration through UpsService, and fetching family rules through
 * CosmosManager. Each test points the app at the server through system properties, restarts
 * AppState and makes work run as services, then drains the started service intents and hands them
 * to onHandleWork one at a time on the test thread. The discovery listener records each answer's
 * analytics URL and Authorization header, so the result can be compared with the tokens the server
 * issued.
 */
package com.telteno.ms.doorman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.telteno.doorman.DoormanService;
import com.telteno.ms.AppState;
import com.telteno.ms.cosmos.CosmosManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ups.UpsManager;
import com.telteno.ms.ups.UpsService;

import local.CcrServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CcrServicesTest {
    private CcrServer server;
    private final List<String> analytics = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        // client-1 with secret-1 is the only registered account; tests sign in with it or with a
        // wrong password.
        server = new CcrServer("unset-client-id", "unset-client-secret", "http://analytics.test/events");
        server.addClient("client-1", "secret-1");
        System.setProperty("service_discovery_url", server.url("doorman"));
        // %1$s is a positional format slot the app fills per request.
        System.setProperty("ups_url", server.url("ups/%1$s/"));
        // AppState is restarted before the services are registered, so each test starts from fresh
        // state with both services in place.
        AppState.restart();
        AppState.startWorkAsServices(DoormanService.class);
        AppState.startWorkAsServices(UpsService.class);
    }

    @After
    public void stop() {
        // ccr_registration_url is set by only some tests but cleared always, so no test inherits
        // another's server.
        System.clearProperty("service_discovery_url");
        System.clearProperty("ccr_registration_url");
        System.clearProperty("ups_url");
        server.close();
    }

    /** Starts tracking as the app does, which asks the discovery server, and runs the discovery's job. */
    private void discover() {
        // Creating the tracking helper queues the discovery work; the listener is added before
        // that work is run so the answer is not missed.
        TrackingHelper.getInstance();
        DoormanHelper.getInstance().listeners.add(services -> analytics.add(services.allowed_apis.dis2.analytics.serviceUrl
                + " " + services.allowed_apis.dis2.analytics.headers.get("Authorization")));
        DoormanService service = Robolectric.buildService(DoormanService.class).create().get();
        // Pulls each started service intent, oldest first, and runs it synchronously; intents
        // started by the work itself are run in the same loop, which ends when none is left.
        for (Intent work; (work = started()) != null; ) {
            service.onHandleWork(work);
        }
    }

    private static Intent started() {
        // getNextStartedService removes the intent it returns, so each one is handled once.
        return org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * Only stores the credentials the services read later; no request is made here.
     */
    private static void signIn(String uuid, String password) {
        ApplicationSettings.getInstance().setString(ApplicationSettings.Key.CCR_CLIENT_UUID, uuid);
        ApplicationSettings.getInstance().setString(ApplicationSettings.Key.CCR_CLIENT_PASSWORD, password);
    }

    @Test
    public void theDiscoveryNamesTheAnalyticsServiceToTheAppsClientAccount() {
        // Without a sign-in the discovery still names the analytics service, carrying the first
        // token the server issued.
        discover();
        assertEquals(List.of("http://analytics.test/events Bearer " + server.analyticsTokens.get(0)), analytics);
    }

    @Test
    public void aRegisteredClientIsDiscoveredWithItsCcrSessionAndAnUnknownOneResetsProtection() {
        // With a registration URL set, the stored credentials are used to open a CCR session
        // before discovery.
        System.setProperty("ccr_registration_url", server.url("ccr/"));
        signIn("client-1", "secret-1");
        discover();
        assertEquals(List.of("http://analytics.test/events Bearer " + server.analyticsTokens.get(0)), analytics);

        // Restarting drops the first session, so the second discovery must authenticate again with
        // the new credentials.
        AppState.restart();
        AppState.startWorkAsServices(DoormanService.class);
        analytics.clear();
        signIn("client-1", "wrong");
        discover();
        // The refused sign-in yields no discovery answer, so the listener hears nothing.
        assertTrue(analytics.isEmpty());
        // the settings are wiped
        assertEquals(null, ApplicationSettings.getInstance().getString(ApplicationSettings.Key.CCR_CLIENT_UUID));
    }

    @Test
    public void thePushIdIsRegisteredWithUpsAndItsProfileStored() {
        System.setProperty("ccr_registration_url", server.url("ccr/"));
        signIn("client-1", "secret-1");
        ApplicationSettings.getInstance().setString(ApplicationSettings.Key.TENANT_ID, "tenant-a");
        ApplicationSettings.getInstance().setString(ApplicationSettings.Key.PUSH_CLIENT_ID, "pns-1");
        // Creating UpsManager queues the registration work that the loop below runs.
        UpsManager.getInstance();
        UpsService ups = Robolectric.buildService(UpsService.class).create().get();
        for (Intent work; (work = started()) != null; ) {
            ups.onHandleWork(work);
        }
        // The server records each client's push id, so the stored pns-1 shows the registration
        // reached it.
        assertEquals("pns-1", server.pushIds.get("client-1"));
        assertEquals("Profile of client-1", ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_PROFILE_NAME));
    }

    @Test
    public void theFamilyRulesAreFetchedOnceAndNotSentAgainWhileUnchanged() throws Exception {
        System.setProperty("ccr_registration_url", server.url("ccr/"));
        System.setProperty("cosmos_url", server.url("cosmos/%1$s/"));
        signIn("client-1", "secret-1");
        ApplicationSettings.getInstance().setString(ApplicationSettings.Key.PUSH_CLIENT_ID, "pns-1");
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, true);
        server.rules = "{\"common\":{\"time\":{\"enabled\":true}}}";
        // merged is static and may hold a previous test's rules; clearing it lets the wait below
        // detect this fetch.
        CosmosManager.merged = null;
        try {
            CosmosManager.init();
            CosmosManager.setForceCheck(true);
            // The forced check reports true when it starts a fetch, which completes
            // asynchronously.
            assertTrue(CosmosManager.check());
            AppState.waitFor(() -> CosmosManager.merged != null);
            assertTrue(CosmosManager.merged.common.time.enabled);
            // The push id is registered under node as part of the same fetch.
            assertEquals("pns-1", server.pushIds.get("node"));
            // not due again within the day, unless forced; then the rules are unchanged
            assertFalse(CosmosManager.check());
            CosmosManager.setForceCheck(true);
            CosmosManager.check();
            // settingsAnswers records each status code in order: 200 with the rules, then 304 for
            // the forced refetch of unchanged rules.
            AppState.waitFor(() -> server.settingsAnswers.size() == 2);
            assertEquals(List.of(200, 304), server.settingsAnswers);
        } finally {
            // Cosmos is turned off in finally whatever the outcome, together with clearing
            // cosmos_url.
            CosmosManager.setEnabled(false);
            System.clearProperty("cosmos_url");
        }
    }
}

/*
 * Drives the terms screen: accepting with and without the statistics opt-in, the permissions
 * screen it starts for a result, and the welcome screen after that result. It also covers storing
 * the store's install referrer and accepting a newer terms version, fetched from a local version
 * server, in the updated-terms dialog. Each test starts from reset app state with the installation
 * check marked done.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.telteno.ms.AppState;
import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

import app.scan.EulaVersionFetcher;
import local.EulaVersionServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EulaActivityTest {

    @Before
    public void restart() {
        AppState.restart();
        AppState.markInstallationChecked();
    }

    /**
     * Opens the terms screen, ticks the statistics box if asked, taps accept and checks that the
     * permissions screen was started for a result. The controller is returned so a test can keep
     * driving the same activity's lifecycle.
     */
    private ActivityController<EulaActivity> accept(boolean statistics) {
        ActivityController<EulaActivity> controller = Robolectric.buildActivity(EulaActivity.class).setup();
        EulaActivity eula = controller.get();
        if (statistics) {
            // performClick toggles the box, so one click turns the opt-in on; without the click,
            // tracking is expected to stay off.
            eula.findViewById(R.id.eula_activity_checkbox_statistics).performClick();
        }
        eula.findViewById(R.id.eula_activity_accept_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RuntimePermissionsActivity.class.getName(),
                shadowOf(eula).getNextStartedActivityForResult().intent.getComponent().getClassName());
        return controller;
    }

    @Test
    public void theStoresInstallReferrerIsStoredForTheTerms() {
        // Installed before the screen is built, so its setup finds the referrer; the utm_term
        // value spring is expected to be stored.
        local.ReferrerService.install(org.robolectric.RuntimeEnvironment.getApplication(), "utm_source=partner&utm_term=spring");
        Robolectric.buildActivity(EulaActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("spring", app.scan.ReferrerHelper.getReferrerParam("utm_term"));
    }

    @Test
    public void acceptingStoresTheTermsAndTheStatisticsChoice() {
        accept(true);
        ApplicationSettings settings = ApplicationSettings.getInstance();
        assertTrue(settings.getBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED));
        assertTrue(settings.getBoolean(ApplicationSettings.Key.TRACKING_ALLOWED));
    }

    @Test
    public void acceptingWithoutTheOptInKeepsStatisticsOff() {
        accept(false);
        ApplicationSettings settings = ApplicationSettings.getInstance();
        assertTrue(settings.getBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED));
        assertFalse(settings.getBoolean(ApplicationSettings.Key.TRACKING_ALLOWED));
    }

    @Test
    public void withTheTermsAcceptedThePermissionsScreenOpensOnce() {
        // With the terms already accepted, the screen goes straight to the permissions step.
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED, true);
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RuntimePermissionsActivity.class.getName(),
                shadowOf(eula).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // A second request would show up here; null shows the screen started it only once.
        assertNull(shadowOf(eula).getNextStartedActivityForResult());
    }

    @Test
    public void afterThePermissionsTheWelcomeOpens() {
        ActivityController<EulaActivity> eula = accept(false);
        // The permissions result is delivered by hand; a pause and resume then let the screen act
        // on it before idling.
        shadowOf(eula.get()).receiveResult(new Intent(eula.get(), RuntimePermissionsActivity.class), Activity.RESULT_OK, null);
        eula.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SafeWelcomeActivity.class.getName(),
                shadowOf(eula.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewerVersionOfTheTermsIsAcceptedInItsDialog() throws Exception {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        settings.put(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED, true);
        settings.setString(ApplicationSettings.Key.ACCEPTED_EULA_VERSION, "1");
        // try-with-resources closes the server, and the property is cleared in finally so later
        // tests do not reach a closed server.
        try (EulaVersionServer server = new EulaVersionServer("2")) {
            System.setProperty("eula_version_url", server.url());
            // each start passes the terms screen, which asks for the version in force
            Robolectric.buildActivity(EulaActivity.class).setup();
            // The version arrives off the test thread, so the loop polls at most 100 times with 50
            // ms sleeps, about 5 seconds. It stops as soon as the latest version reads "2".
            for (int i = 0; i < 100 && !"2".equals(settings.getString(ApplicationSettings.Key.LATEST_EULA_VERSION)); i++) {
                Thread.sleep(50);
            }
        } finally {
            System.clearProperty("eula_version_url");
        }
        // With "1" accepted and "2" latest, needsFetch is expected to be true here and false once
        // "2" is accepted below.
        assertTrue(EulaVersionFetcher.needsFetch());

        EulaUpdatedActivity updated = Robolectric.buildActivity(EulaUpdatedActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) updated.getSupportFragmentManager().findFragmentByTag("eulaupdated.dialog");
        // Accepting in the dialog is expected to store "2" as the accepted version.
        dialog.getDialog().findViewById(R.id.btn_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("2", settings.getString(ApplicationSettings.Key.ACCEPTED_EULA_VERSION));
        assertFalse(EulaVersionFetcher.needsFetch());
        // the dialog's result reaches its activity, which closes
        assertTrue(updated.isFinishing());
    }
}

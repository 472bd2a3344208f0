package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telteno.ms.AppState;
import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EulaActivityTest {

    @Before
    public void restart() {
        AppState.restart();
        AppState.markInstallationChecked();
    }

    private void accept(boolean statistics) {
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        if (statistics) {
            eula.findViewById(R.id.eula_activity_checkbox_statistics).performClick();
        }
        eula.findViewById(R.id.eula_activity_accept_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RuntimePermissionsActivity.class.getName(),
                shadowOf(eula).getNextStartedActivityForResult().intent.getComponent().getClassName());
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
}

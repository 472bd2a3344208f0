/*
 * Checks start-up when the system reports the app as background restricted. The main screen
 * finishes and starts the warning screen. The warning screen's settings button opens the app's
 * system details page, finishes the screen and kills the app's own process.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.telteno.ms.AppState;
import com.telteno.ms.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRestrictionWarningTest {

    @Before
    public void start() {
        AppState.restartScreens();
        // Killed-process records in the shadow would otherwise persist between tests, so clearing
        // them makes the final wasKilled check reflect this test alone.
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void aRestrictedAppOpensItsSettingsAndEnds() {
        // The restriction is set on the shadow ActivityManager before the main screen is created,
        // because the assertions expect the redirect to happen during create alone.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setBackgroundRestricted(true);
        // the main screen gives way to the warning
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        Intent warning = shadowOf(main).getNextStartedActivity();
        assertEquals(BackgroundRestrictionWarningActivity.class.getName(), warning.getComponent().getClassName());
        BackgroundRestrictionWarningActivity screen = Robolectric.buildActivity(BackgroundRestrictionWarningActivity.class, warning).setup().get();
        screen.findViewById(R.id.settingsButton).performClick();
        // Idling runs anything the click posted to the main looper before the started intent and
        // the kill are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.telteno.ms", settings.getDataString());
        assertTrue(screen.isFinishing());
        // The kill is checked against this test's own pid, the one Process.myPid returns.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}

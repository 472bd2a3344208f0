/*
 * Checks the enabled remote anti-theft commands. All of them are on by default, turning some off
 * survives an AppState restart, and the locate command starts off when the location permission
 * step was skipped.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telteno.ms.AppState;
import com.telteno.ms.settings.ApplicationSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class AntiTheftSettingsTest {

    @Before
    public void restart() {
        // Restarting before each test makes AntiTheftSettings.getInstance read stored state afresh
        // instead of reusing an instance from an earlier test.
        AppState.restart();
    }

    @Test
    public void keepsEnabledCommandsAcrossRestart() {
        AntiTheftSettings settings = AntiTheftSettings.getInstance();
        assertEquals(EnumSet.allOf(AntiTheftSettings.Command.class), settings.getEnabledCommands());
        assertTrue(settings.isRemoteAntitheftEnabled());

        settings.setCommandEnabled(EnumSet.of(AntiTheftSettings.Command.COMMAND_WIPE, AntiTheftSettings.Command.COMMAND_ALARM), false);
        // A second restart proves that the change was stored and not just held by the old
        // instance.
        AppState.restart();
        assertEquals(EnumSet.complementOf(EnumSet.of(AntiTheftSettings.Command.COMMAND_WIPE, AntiTheftSettings.Command.COMMAND_ALARM)),
                AntiTheftSettings.getInstance().getEnabledCommands());
    }

    @Test
    public void locateIsOffByDefaultWhenTheLocationPermissionWasSkipped() {
        // Set after the restart but before the settings are first fetched, so the defaults are
        // worked out with the flag already true.
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.LOCATION_PERMISSION_SKIPPED, true);
        assertEquals(EnumSet.complementOf(EnumSet.of(AntiTheftSettings.Command.COMMAND_LOCATE)),
                AntiTheftSettings.getInstance().getEnabledCommands());
    }
}

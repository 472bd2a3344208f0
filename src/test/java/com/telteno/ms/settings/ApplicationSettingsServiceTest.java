/*
 * Binds ApplicationSettingsService through its AIDL stub and checks that the
 * clear-browsing-history flag reads true once, then false, and that reading it also clears the
 * stored setting.
 */
package com.telteno.ms.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.telteno.ms.AppState;
import com.telteno.ms.settings.ApplicationSettings.Key;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationSettingsServiceTest {

    @Test
    public void boundServiceConsumesTheClearHistoryFlagOnce() throws Exception {
        AppState.restart();
        ApplicationSettings.getInstance().put(Key.SHOULD_CLEAR_BROWSING_HISTORY, true);

        ApplicationSettingsService service = Robolectric.buildService(ApplicationSettingsService.class).create().get();
        // asInterface on a binder from the same process returns the service's own object, so calls
        // run in-process without marshalling.
        IApplicationSettings settings = IApplicationSettings.Stub.asInterface(service.onBind(new Intent()));

        // The first read consumes the flag, so the second read and the setting itself are false.
        assertTrue(settings.consumeClearBrowsingHistoryFlag());
        assertFalse(settings.consumeClearBrowsingHistoryFlag());
        assertFalse(ApplicationSettings.getInstance().getBoolean(Key.SHOULD_CLEAR_BROWSING_HISTORY));
    }
}

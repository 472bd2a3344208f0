/*
 * Tests the trusted clock NtpClock against a local NtpServer and across a change of the system
 * clock. The first test points the clock at a server whose time runs an hour ahead, using the
 * ntp_server and ntp_port system properties, and runs GenericService's get_ntp_time work directly.
 * The second test stores a one-hour offset in ApplicationSettings and has the ACTION_TIME_CHANGED
 * receivers store it again. It then checks that the trusted time did not move. AppState.restart
 * runs before each test, so offsets and clock instances do not carry over.
 */
package com.telteno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;

import com.telteno.ms.AppState;
import com.telteno.ms.settings.ApplicationSettings;

import app.scan.NtpClock;
import local.NtpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenericServiceTest {
    private static final long HOUR = 3600L * 1000L;

    @Before
    public void restart() {
        AppState.restart();
    }

    @Test
    public void theNtpServersTimeBecomesTheTrustedClock() throws Exception {
        NtpClock clock = NtpClock.getInstance(RuntimeEnvironment.getApplication());
        try (NtpServer server = new NtpServer(HOUR)) {
            // The properties are set only while the server is open and are cleared in finally, so
            // later tests never reach a closed port.
            System.setProperty("ntp_server", "localhost");
            System.setProperty("ntp_port", Integer.toString(server.port()));
            // the clock, asked for the time without one, queues this work; the system runs it
            clock.now();
            Robolectric.buildService(GenericService.class).create().get().onHandleWork(new Intent("get_ntp_time"));
        } finally {
            System.clearProperty("ntp_server");
            System.clearProperty("ntp_port");
        }

        // The clock now includes the server's offset: its time minus the system time is about
        // 3,600,000 ms, with 1000 ms allowed for the exchange.
        assertEquals(HOUR, clock.now().getTime() - System.currentTimeMillis(), 1000);
        assertTrue(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME) != null);
    }

    @Test
    public void settingTheClockKeepsTheTrustedTime() {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        // A one-hour offset is stored, then app state restarts, so the new clock reads the offset
        // from settings as it would on a fresh start.
        settings.setString(ApplicationSettings.Key.CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME, Long.toString(HOUR));
        AppState.restart();
        // trusted is the system time plus one hour.
        long trusted = NtpClock.getInstance(RuntimeEnvironment.getApplication()).now().getTime();
        settings = ApplicationSettings.getInstance();
        // After the stored offset is set to zero, the receivers must write it again from the
        // clock's trusted time for the next check to pass.
        settings.setString(ApplicationSettings.Key.CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME, "0");

        // the user sets the clock: the receiver stores the offset again from the trusted time
        Intent timeSet = new Intent(Intent.ACTION_TIME_CHANGED);
        // Every receiver registered for ACTION_TIME_CHANGED gets the broadcast directly, with the
        // application as context.
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(timeSet)) {
            receiver.onReceive(RuntimeEnvironment.getApplication(), timeSet);
        }
        // Both checks allow 1000 ms for the time that passes between the reads.
        assertEquals(HOUR, settings.getLong(ApplicationSettings.Key.CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME), 1000);
        assertEquals(trusted, NtpClock.getInstance(RuntimeEnvironment.getApplication()).now().getTime(), 1000);
    }
}

/*
 * Checks how NtpClock works out the current time. Until an NTP time is known, it adds the stored
 * system-time offset to the system clock. Once ntpTime and elapsedBase are both set, it uses the
 * NTP time plus the elapsed realtime since that base. A separate check pins the cutoff used by
 * isValidDate.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import com.telteno.ms.AppState;
import com.telteno.ms.settings.ApplicationSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class NtpClockTest {
    private Context context;

    @Before
    public void restart() {
        AppState.restart();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void nowFollowsTheStoredOffsetUntilAnNtpTimeIsKnown() {
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME, 3600000L);
        NtpClock clock = NtpClock.getInstance(context);
        // The one-second tolerance covers the time that passes between reading
        // System.currentTimeMillis here and reading it again inside now().
        assertEquals(System.currentTimeMillis() + 3600000L, clock.now().getTime(), 1000L);

        // Both fields are set together to move now() onto the NTP path. The result is
        // 1700000000000 plus the 5000 ms advanced below, which gives 1700000005000, and the stored
        // offset no longer counts.
        clock.ntpTime = new Date(1700000000000L);
        clock.elapsedBase = SystemClock.elapsedRealtime();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertEquals(1700000005000L, clock.now().getTime());
    }

    @Test
    public void datesBefore2017AreInvalid() {
        // These two dates are one millisecond apart, so the boundary value itself already counts
        // as valid.
        assertFalse(NtpClock.isValidDate(new Date(1483221599999L)));
        assertTrue(NtpClock.isValidDate(new Date(1483221600000L)));
    }
}

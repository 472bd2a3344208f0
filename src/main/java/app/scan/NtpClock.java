/*
 * Lazy process-wide clock that gives the current time as a Date. Until an NTP time is held, now()
 * adds a stored offset to elapsedRealtime. If the access state for code 105 is then 1, it also
 * starts the service with action get_ntp_time. Once ntpTime and elapsedBase are set, now()
 * advances ntpTime by the realtime elapsed since elapsedBase. The static ntpOffset and appContext
 * are filled on the first getInstance call, and later calls ignore their context argument.
 */
package app.scan;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.telteno.core.GenericService;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.Date;

public final class NtpClock {
    private static NtpClock instance = null;
    public static long ntpOffset = 0;
    public static Context appContext = null;
    public long elapsedBase = 0;
    public Date ntpTime = null;
    private final boolean      initialized;

    private NtpClock(Context context) {
        appContext = context;
        initialized = true;
    }

    public static synchronized NtpClock getInstance(Context context) {
        if (instance != null) {
            return instance;
        } else {
            instance = new NtpClock(context);
            long ntpOffsetSeaSon = ApplicationSettings.getInstance().getLong(ApplicationSettings.Key.CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME);
            // Worked example: wall clock 1,000,000 ms, stored offset 500 and elapsedRealtime
            // 200,000 give ntpOffset 800,500, so at elapsedRealtime 200,100 now() returns 900,600.
            ntpOffset = toElapsedOffset(appContext, ntpOffsetSeaSon);

            return instance;
        }
    }

    final void requestNtpTime()
    {
        if ((ProtectionStateTracker.getAccessState(appContext, 105) ==
                1) && (!hasNtpTime()))
        {
            Intent ntpIntent = new Intent(appContext, GenericService.class);
            ntpIntent.setAction("get_ntp_time");
            GenericService.start(appContext, ntpIntent);
        }
    }

    public final Date now() {
        synchronized (this) {
            if (ntpTime == null) {
                requestNtpTime();
                final Date date = new Date();
                date.setTime(ntpOffset + SystemClock.elapsedRealtime());
                return date;
            } else {
                // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes, so
                // a user changing the system time does not shift the result.
                final long elapsedTime = SystemClock.elapsedRealtime() - elapsedBase;
                final Date date1 = new Date(ntpTime.getTime() + elapsedTime);
                return date1;
            }
        }
    }

    final synchronized boolean hasNtpTime() {
        return ntpTime != null;
    }

    public final synchronized long getOffset() {
        return ntpOffset;
    }

    /** The offset from elapsed realtime to real time, for a stored offset of the wall clock. */
    public static long toElapsedOffset(Context context, long wallClockOffset) {
        return System.currentTimeMillis() + wallClockOffset - SystemClock.elapsedRealtime();
    }

    /** The offset of the wall clock to the given real time, as it is stored. */
    public static long toWallClockOffset(long realTime) {
        return realTime - System.currentTimeMillis();
    }

    public static boolean isValidDate(final Date date) {
        // Any date before the fixed cutoff instant is rejected, and a null argument throws
        // NullPointerException.
        return !date.before(new Date(1483221600000L));
    }
}

/*
 * One shared instance decides "now". It returns the fixed override time when one is set and
 * otherwise asks the NTP clock. The static helpers build on that value, and on the stored
 * real-time offset, to give calendars, day names and day comparisons.
 */
package app.scan;

import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * The app's trusted "now": a fixed time while one is set (-1000 means none), otherwise the NTP
 * clock.
 */
public final class CalendarUtils {
    private static final CalendarUtils INSTANCE = new CalendarUtils();

    /**
     * Any other value, including 0, is used as milliseconds since the epoch.
     */
    public long overrideTime = -1000L;

    public static CalendarUtils getInstance() {
        return INSTANCE;
    }

    public Date now() {
        // The NTP clock is looked up from the application context on each call.
        return overrideTime != -1000L ? new Date(overrideTime)
                : NtpClock.getInstance(MobileSecurityApplication.getContext()).now();
    }

    public static Calendar getCalendar(Context context) {
        // The context is not used; the calendar takes the default time zone and locale and is set
        // to the shared "now".
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(INSTANCE.now());
        return calendar;
    }

    /** The names of the week days, Sunday first, so that index + 1 is a Calendar day of week. */
    public static String[] getDayNames() {
        // getWeekdays() has an unused slot at index 0, so copying indexes 1 to 7 gives seven
        // names. For example, result[0] is the name of Calendar.SUNDAY (1).
        return Arrays.copyOfRange(DateFormatSymbols.getInstance().getWeekdays(), Calendar.SUNDAY, Calendar.SATURDAY + 1);
    }

    /** Whether both dates fall on the same calendar day. */
    public static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        // Year plus day of year, in the default time zone. For example, 31 Dec and 1 Jan of the
        // next year share neither value, so they are not the same day.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** Asks for an NTP time when the clock has none yet. */
    public static void refresh() {
        NtpClock.getInstance(MobileSecurityApplication.getContext()).requestNtpTime();
    }

    /**
     * Whether the clock is set against real time: an NTP time is known, or an offset to real time
     * was stored by an earlier NTP query or clock change.
     */
    public static boolean isClockAdjusted(Context context) {
        // Any stored offset string counts as adjusted, whatever its content.
        return NtpClock.getInstance(context).hasNtpTime()
                || ApplicationSettings.getInstance().getString(ApplicationSettings.Key.CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME) != null;
    }
}

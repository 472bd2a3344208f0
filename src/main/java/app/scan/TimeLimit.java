/*
 * Validates and holds a daily blocked period in seconds since midnight, and converts between that
 * form and text. parseTime turns four-digit HHMM text into seconds for the constructor. format
 * turns a stored pair back into the user's clock format and shows the end-of-day value 86400 as
 * 23:59, not as the next day's midnight.
 */
package app.scan;

import android.content.Context;
import android.text.format.DateFormat;

import com.telteno.applicationcontrol.InvalidParameterException;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * One blocked period of a day for parental control (bedtime), as seconds since midnight. Both
 * bounds are inclusive; an end of 86400 means the period lasts until midnight.
 */
public final class TimeLimit {
    /**
     * 86400, also the largest valid bound, meaning the end of the day.
     */
    private static final int SECONDS_PER_DAY = 24 * 60 * 60;

    /** Start of the period, in seconds since midnight. */
    public final int start;

    /** End of the period, in seconds since midnight (86400 = midnight at the end of the day). */
    public final int end;

    /**
     * @throws InvalidParameterException if a bound is outside 0..86400 or the period ends before
     *         it starts
     */
    public TimeLimit(int start, int end) throws InvalidParameterException {
        if (start < 0 || start > SECONDS_PER_DAY) {
            throw new InvalidParameterException("Invalid parameter: Start");
        }
        if (end < 0 || end > SECONDS_PER_DAY) {
            throw new InvalidParameterException("Invalid parameter: End");
        }
        // Equal bounds pass this check.
        if (end < start) {
            throw new InvalidParameterException("Invalid parameter: End before start");
        }
        this.start = start;
        this.end = end;
    }

    /**
     * Parses a four-digit "HHMM" time, from "0000" to "2400", into seconds since midnight.
     *
     * @throws InvalidParameterException if the text is not a valid time of day
     */
    public static int parseTime(String time) throws InvalidParameterException {
        if (time == null || time.length() != 4) {
            throw new InvalidParameterException("Invalid parameter: " + time);
        }
        // Checked per character, because Integer.parseInt would also accept a sign, as in "+130".
        for (int i = 0; i < 4; i++) {
            if (time.charAt(i) < '0' || time.charAt(i) > '9') {
                throw new InvalidParameterException("Invalid parameter: " + time);
            }
        }
        int hours = Integer.parseInt(time.substring(0, 2));
        int minutes = Integer.parseInt(time.substring(2, 4));
        // 24:00 is the only time with hour 24; it marks the end of the day.
        if (minutes > 59 || hours > 24 || (hours == 24 && minutes != 0)) {
            throw new InvalidParameterException("Invalid parameter: " + time);
        }
        // For example "0730" gives 7 * 3600 + 30 * 60 = 27000, and "2400" gives 86400.
        return hours * 3600 + minutes * 60;
    }

    /**
     * Formats a period as "start – end" in the user's 12 or 24 hour time format. Note the order of
     * the arguments: the end comes first.
     */
    public static String format(Context context, int end, int start) {
        // Follows the device's 12 or 24 hour setting.
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
        // The seconds are a time of day, not an instant, so they are formatted in UTC.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatTime(timeFormat, start) + " \u2013 " + formatTime(timeFormat, end);
    }

    private static String formatTime(java.text.DateFormat timeFormat, int secondsOfDay) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear resets every field, so the calendar stands at midnight and only the seconds set
        // below count.
        calendar.clear();
        // 86400 would show as 00:00 of the next day; 23:59 is shown for the end of the day.
        calendar.set(Calendar.SECOND, Math.min(secondsOfDay, SECONDS_PER_DAY - 60));
        return timeFormat.format(calendar.getTime());
    }
}

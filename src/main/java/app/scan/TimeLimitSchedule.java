package app.scan;

import com.telteno.applicationcontrol.InvalidParameterException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * Holds the application time limit schedule information for one day.
 */
public final class TimeLimitSchedule {
    /**
     * The day of the week this schedule is associated with. The value starts from 2
     * for Mondays and ends to 1 for sundays.
     */
    int day;

    /**
     * The time limits, sorted by their start time.
     */
    public ArrayList<TimeLimit> timeLimits;

    /**
     * The total daily limit, given as milliseconds.
     */
    public int dailyLimit;

    public boolean timeLimitsEnabled;

    public int adHocTime;

    /**
     * Creates a new schedule that does not have blocked times. The daily limit settings are
     * set to the maximum.
     */
    public TimeLimitSchedule(int day) throws InvalidParameterException {
        // 86,400,000 ms is the length of a whole day, so the default daily limit never runs out
        // and no range is blocked.
        this(day, /* time limits */ null, /* daily limit */ 24 * 60 * 60 * 1000,
                /* time limits enabled */ false, /* adhoc time */ 0);
    }

    /**
     * Creates a schedule without time limits, using the given daily limit and with time
     * limits enabled.
     */
    public TimeLimitSchedule(int day, int dailyLimit) throws InvalidParameterException {
        // A null string parses to null, which setTimeLimits stores as an empty list.
        this(day, /* time limits */ parseTimeLimits((String) null), dailyLimit,
                /* time limits enabled */ true, /* adhoc time */ 0);
    }

    public TimeLimitSchedule(int day, ArrayList<TimeLimit> timeLimits, int dailyLimit,
            boolean timeLimitsEnabled, int adHocTime) throws InvalidParameterException {
        // Only the seven Calendar weekday constants are accepted; Calendar.MONDAY is 2 and
        // Calendar.SUNDAY is 1.
        if (!(day == Calendar.MONDAY
                || day == Calendar.TUESDAY
                || day == Calendar.WEDNESDAY
                || day == Calendar.THURSDAY
                || day == Calendar.FRIDAY
                || day == Calendar.SATURDAY
                || day == Calendar.SUNDAY)) {
            throw new InvalidParameterException("Invalid parameter: Day");
        }
        this.day = day;
        // Time limits are checked before the daily limit, so an invalid list fails first even when
        // the daily limit is also invalid.
        setTimeLimits(timeLimits);
        setDailyLimit(dailyLimit);
        this.timeLimitsEnabled = timeLimitsEnabled;
        // Ad hoc time has the same range as the daily limit, from 0 up to one day in milliseconds.
        if (!(adHocTime >= 0 && adHocTime <= 24 * 60 * 60 * 1000)) {
            throw new InvalidParameterException("Invalid parameter: AdHocTime");
        }
        this.adHocTime = adHocTime;
    }

    /**
     * Creates a sorted list of {@link TimeLimit}s from a string of comma separated
     * time ranges, for example 1000-1200,1400-1600.
     * @return the parsed list, or null if the given string is null.
     * @throws InvalidParameterException if the string is not valid.
     */
    public static ArrayList<TimeLimit> parseTimeLimits(String timeLimitString)
            throws InvalidParameterException {
        ArrayList<TimeLimit> timelimits;

        if (timeLimitString == null) {
            timelimits = null;
        } else { 
            timelimits = new ArrayList<>();
            // Splitting "1000-1200,1400-1600" gives "1000-1200" and "1400-1600"; each must hold
            // exactly one dash.
            for (String rawTimeLimit : timeLimitString.split(",")) {
                String[] timeStrings = rawTimeLimit.split("-");
                if (timeStrings.length != 2) {
                    throw new InvalidParameterException("Invalid parameter:" + rawTimeLimit);
                }
                String start = timeStrings[0].trim();
                String end = timeStrings[1].trim();
                // Each side must be exactly four characters after trimming, so "900" is rejected
                // and "0900" is accepted.
                if (start.length() != 4 || end.length() != 4) {
                    throw new InvalidParameterException("Invalid parameter:" + rawTimeLimit);
                }
                int startTime = TimeLimit.parseTime(start);
                int endTime = TimeLimit.parseTime(end);
                timelimits.add(new TimeLimit(startTime, endTime));

            }
            // The comparator is an inner class and needs an enclosing instance, so a throwaway
            // Monday schedule is built here from this static method.
            Collections.sort(
                    timelimits, new TimeLimitSchedule(Calendar.MONDAY).new StartTimeComparator());
            // Sorting comes first because validation assumes ascending start times.
            validateTimeLimits(timelimits);
        }

        return timelimits;
    }

    /**
     * Sorts, validates and stores the given time limits. A null list is stored as an
     * empty list.
     * @throws InvalidParameterException if the time limits overlap.
     */
    public final void setTimeLimits(ArrayList<TimeLimit> limits)
            throws InvalidParameterException {
        if (limits != null) {
            // The caller's list is sorted in place and kept by reference, not copied.
            Collections.sort(limits, new StartTimeComparator());
            validateTimeLimits(limits);
            timeLimits = limits;
        } else {    
            timeLimits = new ArrayList<TimeLimit>();
        }
    }

    /**
     * Sets the daily limit for the day. This does not affect limits for any
     * individual timeframe.
     * @param limit The number of milliseconds that the user is allowed to use
     *            blocked applications in total for the day.
     */
    public final void setDailyLimit(int limit) throws InvalidParameterException {
        if (!(limit >= 0 && limit <= 24 * 60 * 60 * 1000)) {
            throw new InvalidParameterException("Invalid parameter: DailyLimit");
        }
        dailyLimit = limit;
    }

    /**
     * Ensures that the list is sorted and no timeslots overlap.
     * Note: The list should be sorted
     */
    private static void validateTimeLimits(ArrayList<TimeLimit> timeLimits) throws
            InvalidParameterException {
        // -1 is below any parsed start time, so the first entry always passes.
        int prevStart = -1;
        int prevEnd = -1;
        for (TimeLimit limit : timeLimits) {
            int start = limit.start;
            if (prevStart > start) {
                throw new InvalidParameterException("TimeLimits are not sorted");
            } else if (prevStart == start) {
                throw new InvalidParameterException("Overlapping timelimits");
            } else if (prevEnd >= start) {
                throw new InvalidParameterException("Overlapping timelimits");
            }
            prevEnd = limit.end;
            prevStart = start;
        }
    }

    /**
     * Comparator for comparing the start times of time limits.
     */
    final class StartTimeComparator implements Comparator {
        /**
         * This field is assigned but never read by the comparator.
         */
        private TimeLimitSchedule schedule;

        StartTimeComparator() {
            schedule = TimeLimitSchedule.this;
        }

        @Override
        public final int compare(Object thisPair, Object thatPair) {
            return Integer.valueOf(((TimeLimit) thisPair).start)
                    .compareTo(Integer.valueOf(((TimeLimit) thatPair).start));
        }
    }
}

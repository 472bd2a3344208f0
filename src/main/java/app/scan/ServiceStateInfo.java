/*
 * A mutable pair of status level and expiry date that defaults to Undefined with no date.
 * getDaysLeft is its only computed value, and it depends on CalendarUtils' clock.
 */
package app.scan;

import java.util.Date;

/**
 * The subscription status shown to the user: a status level together with the expiry date of the
 * licence. DeviceLimitState builds it from the stored licence state and the trusted clock.
 */
public final class ServiceStateInfo {
    /**
     * A fixed 24-hour day in milliseconds; the date arithmetic ignores calendar days of other
     * lengths.
     */
    private static final long DAY_MILLIS = 24L * 3600L * 1000L;

    /**
     * The status levels, from no licence at all to a lapsed one. ExpiresSoon and ExpiresVerySoon
     * are valid licences within the warning periods of the licence server.
     */
    public enum StatusLevel {
        Undefined,
        NotActivated,
        Free,
        Valid,
        Trial,
        ExpiresSoon,
        ExpiresVerySoon,
        Expired
    }

    public StatusLevel level;

    /** The expiry date of the licence; null when none is known. */
    public Date date;

    public ServiceStateInfo() {
        this(StatusLevel.Undefined, null);
    }

    public ServiceStateInfo(StatusLevel level, Date date) {
        this.level = level;
        this.date = date;
    }

    /**
     * Whole days from now until the expiry date: 0 on the last day, 1 the day before, and negative
     * once the date has passed. Without a date the licence counts as lapsed and -1 is returned.
     * "Now" is the app's trusted time: the fixed test time when one is set, otherwise the NTP
     * clock, so moving the device clock does not change the result.
     */
    public long getDaysLeft() {
        // Examples: an expiry 30 hours ahead gives floorDiv = 1, one 23 hours ahead gives 0, and
        // one 2 hours past gives -1.
        if (date == null) {
            return -1L;
        }
        // Floor division, so a date passed by an hour gives -1 and not 0.
        return Math.floorDiv(date.getTime() - CalendarUtils.getInstance().now().getTime(), DAY_MILLIS);
    }

}

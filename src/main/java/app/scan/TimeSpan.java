/*
 * Holds a single signed millisecond count; the constructor takes any value, negative included,
 * unchanged.
 */
package app.scan;

/**
 * A length of time in milliseconds, such as the time left until a date or the delay of a schedule.
 */
public final class TimeSpan {
    /** The length in milliseconds; negative when the span runs backwards in time. */
    public final long milliseconds;

    public TimeSpan(long milliseconds) {
        this.milliseconds = milliseconds;
    }
}

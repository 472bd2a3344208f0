package app.scan;

/**
 * Holds a fixed time that replaces the clock while it is set; -1000 means no fixed time.
 */
public final class CalendarUtils {
    private static final CalendarUtils INSTANCE = new CalendarUtils();

    public long overrideTime = -1000L;

    public static CalendarUtils getInstance() {
        return INSTANCE;
    }
}

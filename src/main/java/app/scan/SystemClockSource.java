/*
 * Implements Clock as a singleton over the platform clocks: time since boot including deep sleep,
 * a monotonic nanosecond counter and wall-clock milliseconds.
 */
package app.scan;

import android.os.SystemClock;

public final class SystemClockSource implements Clock {
    public static final SystemClockSource INSTANCE = new SystemClockSource();

    @Override
    public final long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    public static Clock getInstance() {
        return INSTANCE;
    }

    private SystemClockSource() {
    }

    @Override
    public final long nanoTime() {
        return System.nanoTime();
    }

    @Override
    public final long wallClockMillis() {
        return System.currentTimeMillis();
    }
}

/*
 * Declares three time readings that implementations such as SystemClockSource supply.
 */
package app.scan;

public interface Clock {
    long elapsedRealtime();

    long nanoTime();

    long wallClockMillis();
}

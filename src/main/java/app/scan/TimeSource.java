/*
 * Records when the run began and keeps a bounded log of recent lines, each prefixed with the
 * elapsed milliseconds.
 */
package app.scan;

import java.util.ArrayDeque;

/**
 * The start of the current run and the lines logged since, each stamped with the milliseconds
 * elapsed since that start.
 */
public final class TimeSource {
    /** Wall-clock time (ms) at which this run started. */
    public final long startTime = System.currentTimeMillis();

    public final LogBuffer remoteLog = new LogBuffer();

    /** The most recent log lines of the run; older lines give way once the buffer is full. */
    public static final class LogBuffer {
        private static final int MAX_LINES = 500;

        private final ArrayDeque<String> lines = new ArrayDeque<>();

        /**
         * Synchronized because ArrayDeque is not thread-safe and lines may come from several
         * threads.
         */
        public synchronized void append(long elapsedMs, String line) {
            // At the cap the oldest line is dropped first, so the buffer never holds more than 500
            // lines.
            if (lines.size() == MAX_LINES) {
                lines.removeFirst();
            }
            // Stored as the elapsed milliseconds, a space, then the line: 1500 and "start" give
            // "1500 start".
            lines.addLast(elapsedMs + " " + line);
        }
    }
}

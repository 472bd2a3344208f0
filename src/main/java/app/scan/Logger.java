package app.scan;

import android.util.Log;

/**
 * The default "logger" does nothing. To receive log messages, the logger's setLogger must be
 * called, and the incoming LogSink overrides the default NoOpLogger.
 */
public final class Logger {
  // throw your logs into this
  public interface LogSink {
    void log(int level, String tag, String message);

    void warn(String tag, String message);
  }

  static final class NoOpLogger implements LogSink {
    private NoOpLogger() {
    }

    @Override public void log(int level, String tag, String message) {
    }

    @Override public void warn(String tag, String message) {
    }
  }

  /**
   * Starts as a sink that discards everything until setLogger replaces it.
   */
  private static LogSink logger = new NoOpLogger();

  /**
   * A null sink is stored as given, and later log calls would then throw.
   */
  public static void setLogger(LogSink logSink) {
    logger = logSink;
  }

  /**
   * Debug and error go through log with the android.util.Log level constant; warn has its own
   * method.
   */
  public static void debug(String tag, String message) {
    logger.log(Log.DEBUG, tag, message);
  }

  public static void error(String tag, String message) {
    logger.log(Log.ERROR, tag, message);
  }

  public static void warn(String tag, String message) {
    logger.warn(tag, message);
  }
}

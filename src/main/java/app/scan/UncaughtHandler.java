/*
 * Uncaught-exception handler that logs the throwable through the monitor's error channel, tagged
 * with the name given at construction.
 */
package app.scan;

import androidx.activity.ComponentActivity;

final class UncaughtHandler implements Thread.UncaughtExceptionHandler {
  private final AppServices services;
  private final String tag;

  public UncaughtHandler(AppServices bundle, String threadName) {
    this.services = bundle;
    // A null name fails here, at construction, rather than later when an exception is logged.
    java.util.Objects.requireNonNull((Object) threadName);
    tag = threadName;
  }

  @Override public final synchronized void uncaughtException(Thread thread, Throwable throwable) {
    this.services.monitor().errors().logValue(tag, throwable);
  }
}

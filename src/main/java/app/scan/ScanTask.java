/*
 * Base for scan tasks. It holds the timeout, state, progress, byte counters and its own fresh
 * RetryBackoff, and it starts NOT_STARTED with zero counters. The second constructor differs only
 * by setting background. Subclasses supply the source type and cancellation.
 */
package app.scan;

public abstract class ScanTask {
   public final long timeout;
   public State state;
   public int progress;
   public long bytesScanned;
   public long bytesTotal;
   RetryBackoff retryPolicy;
   boolean background;


   public ScanTask(long timeout) {
      this.timeout = timeout;
      this.state = State.NOT_STARTED;
      this.progress = 0;
      this.bytesScanned = 0L;
      this.bytesTotal = 0L;
      this.retryPolicy = new RetryBackoff();
      this.background = false;
   }

   public ScanTask(long timeout, boolean isLegit) {
      this(timeout);
      this.background = isLegit;
   }

   public abstract int getSourceType();

   public abstract void cancel();

   public static enum State {
      NOT_STARTED,
      IN_PROGRESS,
      CANCELLED,
      COMPLETED;
   }
}

/*
 * A WorkerBase subclass whose queued jobs can also be drained synchronously. processPending polls
 * the shared queue on the calling thread and wraps each job in onJobStarted and onJobFinished.
 * onJobExecute runs only ScanTask2 jobs; any other job passes through with no work done.
 */
package app.scan;

import android.os.RemoteCallbackList;

/**
 * The scan engine's scheduler: a worker that holds the jobs put off to a later time and runs them
 * when the service asks it to (processPending), or on its own thread when nothing is paused.
 */
public final class ScanScheduler2 extends Workers.WorkerBase {
    private final RemoteCallbackList<ScanCallback2> listeners;

    public ScanScheduler2(ScanNotifier notifier, SqliteScanStore store, RemoteCallbackList<ScanCallback2> listeners) {
        super(notifier, "Scheduler", store);
        this.listeners = listeners;
    }

    /** How many jobs wait. */
    public long getPendingCount() {
        return queueSize();
    }

    /**
     * Runs waiting jobs on the caller's thread for at most maxTime milliseconds (0: all of them).
     */
    public void processPending(long maxTime) {
        // The deadline is checked before each poll, so a job started just before it runs to
        // completion and the call can overrun maxTime. With maxTime 0 the loop runs until poll
        // yields null.
        long end = System.currentTimeMillis() + maxTime;
        ScanTask job;
        while ((maxTime == 0 || System.currentTimeMillis() < end) && (job = jobs.poll()) != null) {
            onJobStarted(job);
            onJobExecute(job);
            onJobFinished(job);
        }
    }

    /** A job of the scheduler runs its own work: a scan job enumerates its targets. */
    @Override
    public void onJobExecute(ScanTask job) {
        if (job instanceof ScanTask2) {
            ((ScanTask2) job).execute();
        }
    }
}

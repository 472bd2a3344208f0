/*
 * WorkerBase is a single-thread job loop. Callers add ScanTask objects to the concurrent jobs
 * queue, and run() takes them under the worker's lock, respecting stopped and the notBefore delay.
 * Each job runs outside the lock between show and hide of the scan notification, and onShutdown
 * fires once whenever the queue drains. Subclasses supply onJobExecute and may override the other
 * hooks and cancelAll.
 */
package app.scan;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holder of the engine's worker base: a thread that takes queued jobs one at a time.
 */
public final class Workers {

    private Workers() {
    }

    /**
     * A worker of the scan engine (the scan controllers, the removal handler). Jobs are added to
     * {@link #jobs} and clear {@link #stopped}; the worker's {@link #thread} (started by the
     * service) runs them in order, with the scanning notification shown: onJobStarted,
     * onJobExecute, onJobFinished. When the queue has
     * run empty, onShutdown is called once. stop() cancels the running job and pauses the worker
     * until a new job is queued; scheduleDelayed(delay) holds back the next job for delay ms.
     */
    public abstract static class WorkerBase implements java.lang.Runnable {
        /** How long the idle thread sleeps before it looks at the queue again. */
        private static final long POLL_MS = 250L;

        protected final ScanNotifier scanNotifier;
        public final ScanStore scanStore;
        public final ConcurrentLinkedQueue<ScanTask> jobs = new ConcurrentLinkedQueue<>();
        /** True while the worker is paused; set by stop(), cleared when a job is queued. */
        protected boolean stopped = false;
        public final Thread thread;

        /**
         * The job in progress, set and cleared under the lock so isIdle sees it; null while
         * waiting.
         */
        private ScanTask current = null;
        /**
         * Wall-clock millisecond time before which no job is taken; 0 means no delay.
         */
        private long notBefore = 0L;
        /**
         * Starts true, so a worker that has not run any job yet does not fire onShutdown when it
         * first finds the queue empty.
         */
        private boolean idleReported = true;

        protected WorkerBase(ScanNotifier scanNotifier, String name, ScanStore scanStore) {
            this.scanNotifier = scanNotifier;
            this.scanStore = scanStore;
            this.thread = new Thread(this, name);
        }

        public final synchronized boolean isStopped() {
            return stopped;
        }

        /** True when no job runs and none is queued. */
        public final synchronized boolean isIdle() {
            return current == null && jobs.isEmpty();
        }

        public final int queueSize() {
            return jobs.size();
        }

        /** Starts the worker thread unless it runs already. */
        public final synchronized void start() {
            // Only a NEW thread can be started; once its loop has ended the worker cannot be
            // started again.
            if (thread.getState() == Thread.State.NEW) {
                thread.start();
            }
        }

        /** Cancels the running job and pauses the worker until a new job is queued. */
        public void stop() {
            synchronized (this) {
                stopped = true;
                notifyAll();
            }
            cancelAll();
        }

        /** The worker takes no new job before delay milliseconds have passed. */
        public final synchronized void scheduleDelayed(long delay) {
            // Counted from now, so a later call replaces an earlier delay instead of adding to it:
            // scheduleDelayed(1000) at t=5000 holds jobs until t=6000.
            notBefore = System.currentTimeMillis() + delay;
            notifyAll();
        }

        /** Cancels the work in progress; the base has nothing to cancel. */
        public void cancelAll() {
        }

        public abstract void onJobExecute(ScanTask job);

        public void onJobStarted(ScanTask job) {
        }

        public void onJobFinished(ScanTask job) {
        }

        /** Called once each time the queue has run empty. */
        public void onShutdown() {
        }

        @Override
        public final void run() {
            while (!Thread.currentThread().isInterrupted()) {
                ScanTask job = null;
                boolean reportIdle = false;
                synchronized (this) {
                    long now = System.currentTimeMillis();
                    // While stopped or delayed no job is taken, but queued jobs stay for later.
                    if (!stopped && now >= notBefore) {
                        job = jobs.poll();
                    }
                    current = job;
                    // Fires only on the change from working to empty: taking a job clears the flag
                    // and this sets it again, so onShutdown runs once per drain. A stopped worker
                    // with jobs waiting does not fire it.
                    if (job == null && jobs.isEmpty() && !idleReported) {
                        idleReported = true;
                        reportIdle = true;
                    } else if (job != null) {
                        idleReported = false;
                    }
                    if (job == null && !reportIdle) {
                        try {
                            // Waits at most POLL_MS, less when the delay ends sooner: 100 ms to
                            // notBefore waits 100 ms, 2 s waits 250 ms. Adding a job does not
                            // notify, so a new job is picked up within one poll.
                            long wait = (notBefore > now) ? Math.min(notBefore - now, POLL_MS) : POLL_MS;
                            wait(wait);
                        } catch (InterruptedException e) {
                            // An interrupt during the wait ends the loop and the thread.
                            return;
                        }
                        continue;
                    }
                }
                if (reportIdle) {
                    // Runs outside the lock; the loop then checks the queue again without waiting.
                    onShutdown();
                    continue;
                }
                // The scanning notification shows while a job runs.
                scanNotifier.show();
                try {
                    onJobStarted(job);
                    onJobExecute(job);
                    onJobFinished(job);
                } finally {
                    // Runs in finally, so the notification is hidden and isIdle becomes true again
                    // even when a job throws.
                    scanNotifier.hide();
                    synchronized (this) {
                        current = null;
                    }
                }
            }
        }
    }
}

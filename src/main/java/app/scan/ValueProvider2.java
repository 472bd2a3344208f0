/*
 * Two Work.Task implementations: one returns its source's current value, and the other schedules a
 * sync item again with the next attempt number and returns null.
 */
package app.scan;

/**
 * Task that returns the value of its source.
 */
public final class ValueProvider2 implements Work.Task {

    private ValueSource source;

    public ValueProvider2() {
    }

    public ValueProvider2(final ValueSource source) {
        this.source = source;
    }

    @Override
    public final Object run() {
        return this.source.get();
    }

    /**
     * Task to retry an attempt.
     */
    public final static class RetryTask implements Work.Task {

        private SyncContext manager;
        private SyncItem entry;
        private int attempt;

        private RetryTask() {
        }

        public RetryTask(final SyncContext manager, final SyncItem entry, final int attempt) {
            this.manager = manager;
            this.entry = entry;
            this.attempt = attempt;
        }

        @Override
        public final Object run() {
            // Passes attempt + 1, so a task created for attempt 2 schedules attempt 3 on the
            // manager's dispatcher.
            this.manager.dispatcher.schedule(this.entry, this.attempt + 1);

            return (Object) null;
        }
    }
}

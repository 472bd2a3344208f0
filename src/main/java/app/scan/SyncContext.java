/*
 * Bundles the collaborators of event upload into one holder, so they are passed around together.
 */
package app.scan;

import android.content.Context;

import java.util.concurrent.Executor;

/**
 * What the upload of stored events works with: the context, the backends the events go to, the
 * store they are kept in, the scheduler of the next attempt (dispatcher), the executor the work
 * runs on, the work itself and the clock. SyncContextFactory builds it.
 */
public final class SyncContext {
    public final Context context;
    public final SyncBackends backends;
    public final EventStore store;
    /** Schedules an attempt of a SyncItem, such as the retry of a failed one. */
    public final Scheduler dispatcher;
    public final Executor executor;
    public final Work work;
    public final SyncClock clock;

    /**
     * Stores each reference as given, with no null checks; the fields are final, so the references
     * never change after construction.
     */
    public SyncContext(Context context, SyncBackends backends, EventStore store, Scheduler dispatcher,
            Executor executor, Work work, SyncClock clock) {
        this.context = context;
        this.backends = backends;
        this.store = store;
        this.dispatcher = dispatcher;
        this.executor = executor;
        this.work = work;
        this.clock = clock;
    }
}

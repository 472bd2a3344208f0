/*
 * A task that starts with zero progress and an UNKNOWN state kind. Its cancel only marks the task
 * CANCELLED.
 */
package app.scan;

public final class IdleTask extends ScanTask {
    public ScanState.Kind state2;

    public IdleTask(final long id) {
        super(id);
        progress = 0;
        state2 = ScanState.Kind.UNKNOWN;
    }

    @Override
    public final int getSourceType() {
        return 443313;
    }

    @Override
    public final void cancel() {
        state = State.CANCELLED;
    }
}

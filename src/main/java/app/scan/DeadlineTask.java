/*
 * Holds a deadline value and a repeat flag for a scan task. It reports source type 553311, and its
 * cancel does nothing.
 */
package app.scan;

public final class DeadlineTask extends ScanTask {
    final long deadline;
    final boolean repeating;
    public DeadlineTask(final long id, final long deadline, final boolean repeating) {
        super(id);
        this.deadline = deadline;
        this.repeating = repeating;
    }

    @Override
    public final int getSourceType() {
        return 553311;
    }

    @Override
    public final void cancel() {

    }
}

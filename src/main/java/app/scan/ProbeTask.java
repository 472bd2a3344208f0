/*
 * Holds a path plus strict and deep flags for a scan task. The constructor takes strict before
 * deep. The task reports source type 443311, and its cancel does nothing.
 */
package app.scan;

public final class ProbeTask extends ScanTask {
    final String path;
    final boolean deep;
    final boolean strict;

    public ProbeTask(final long id, final String path, final boolean strict1, final boolean deep1) {
        super(id);
        this.path = path;
        deep = deep1;
        strict = strict1;
    }

    @Override
    public final int getSourceType() {
        return 443311;
    }

    @Override
    public final void cancel() {

    }
}

/*
 * A composite task whose app source is shuffled and whose storage job is built through the
 * byte-taking StorageScanJob constructor with the strategies. It reports source type 8.
 */
package app.scan;

import java.util.List;

public final class SequenceTask extends CompositeTask {

    public SequenceTask(final long id, final boolean multithreaded, final List<ScanResolver> strategies) {
        super(id, multithreaded,
                new InstalledAppsSource(-1L * id, true),
                new StorageScanJob(-1L * id, multithreaded, strategies, (byte) 0)
                , strategies);
    }

    @Override
    public final int getSourceType() {
        return 8;
    }
}

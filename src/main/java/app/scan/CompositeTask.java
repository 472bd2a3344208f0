/*
 * Runs an installed-apps source and a storage scan job as a single task. execute runs the app
 * source first and runs the file job only if that returned true, then sets progress to the sum of
 * both progress values. createResult takes results from the app source until it returns null, and
 * only then from the file job. cancel forwards to both children and marks this task CANCELLED.
 */
package app.scan;

import java.util.List;

/**
 * Ran in sequence
 */
public class CompositeTask extends ScanTask2 {
    final InstalledAppsSource installedSource;
    private final StorageScanJob fileSource;

    public CompositeTask(final long id, final boolean multithreaded, final List<ScanResolver> strategies) {
        // Both children get the negated id, so id 7 gives children the id -7. Here the app source
        // is not shuffled and the file job receives the strategies.
        this(id, multithreaded, new InstalledAppsSource(-1L * id, false), new StorageScanJob(-1L * id, multithreaded, strategies), strategies);
    }

    protected CompositeTask(final long id, boolean multithreaded, InstalledAppsSource source1, StorageScanJob source2, final List<ScanResolver> strategies) {
        super(id, null, multithreaded, false, strategies);
        installedSource = source1;
        fileSource = source2;
    }

    public CompositeTask(final long id, final boolean multithreaded, final List<ScanResolver> strategies, final byte cc) {
        // The cc value is not used. This variant shuffles the app source and gives the file job no
        // strategies.
        this(id, multithreaded, new InstalledAppsSource(-1L * id, true), new StorageScanJob(-1L * id, multithreaded, null), strategies, (byte) 0);
    }

    private CompositeTask(final long id, boolean multithreaded, InstalledAppsSource source1, StorageScanJob source2, final List<ScanResolver> strategies, final byte cc) {
        super(id, null, multithreaded, true, strategies);
        installedSource = source1;
        fileSource = source2;
    }

    @Override
    public final boolean execute() {
        final boolean res = installedSource.execute() && fileSource.execute();
        setProgress(installedSource.getProgress() + fileSource.getProgress());
        return res;
    }

    @Override
    public final ScanResult createResult() {
        final ScanResult result = installedSource.createResult();
        if (result != null) return result;
        return fileSource.createResult();
    }

    @Override
    public int getSourceType() {
        return 5;
    }

    @Override
    public final void cancel() {
        installedSource.cancel();
        fileSource.cancel();
        state = State.CANCELLED;
    }
}

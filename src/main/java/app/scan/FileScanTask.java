/*
 * Walks the file tree below a path with a FileWalker.ScanFileState. execute starts the walker at
 * the path, scans, and records the scanned count as progress. createResult then pulls files from
 * the walker's pending set one at a time and skips unreadable ones. It stops when it finds a
 * readable file, when the set runs out, or when cancel sets the walker's flag.
 */
package app.scan;

import java.io.File;
import java.util.List;

/**
 * Scans the files below a path
 */
public final class FileScanTask extends ScanTask2 {
    private final String path;
    /**
     * Keeps track of scan progress
     */
    private final FileWalker.ScanFileState walker;

    public FileScanTask(long id, String path, boolean multithreaded, boolean shuffled, List<ScanResolver> strategies) {
        super(id, path, multithreaded, shuffled, strategies);
        this.path = path;
        walker = new FileWalker.ScanFileState();
    }

    @Override
    public final boolean execute() {
        final FileWalker.ScanFileState state = walker;
        // Clears a cancel left over from an earlier run, so a later execute scans again.
        state.cancelled = false;
        if (!state.start(new File(path))) {
            // A failed start sets the progress field to 101 directly instead of going through
            // setProgress.
            progress = 101;
            return false;
        }
        state.scan();
        setProgress((int) state.scannedCount);
        return true;
    }


    @Override
    public final int getSourceType() {
        return 2;
    }

    @Override
    public final void cancel() {
        walker.cancelled = true;
        state = State.CANCELLED;
    }

    @Override
    public final ScanResult createResult() {
        final FileWalker.ScanFileState state = walker;
        File file;
        // The loop stops on null, on a readable file, or on cancellation. When it stops because of
        // a cancel, the current unreadable file is still returned as the result.
        while ((file = state.nextFile(state.pending)) != null && (!FileWalker.ScanFileState.isReadableFile(file)) && !state.cancelled)
            ;
        ScanResult result = null;
        if (file != null) {
            result = new ScanResult();
            result.path = file.getAbsolutePath();
        }
        return result;
    }
}

/*
 * A process-wide singleton that watches the public Downloads directory with one FileObserver and
 * passes each finished or moved-in file's full path to the active VirusScanManager. scan(true)
 * creates and starts the observer and scan(false) stops and drops it. Both are synchronized, so a
 * repeated call in the same direction does nothing.
 */
package app.scan;

import android.os.Environment;
import android.os.FileObserver;

import java.io.File;

/**
 * Scan of downloads: while on, every file that is written or moved into the public Downloads
 * directory is handed to the scan engine (through VirusScanManager) as soon as it is complete.
 */
public final class UpdateScanner {
    private static UpdateScanner instance;

    private final File directory;
    private FileObserver observer;

    private UpdateScanner(File directory) {
        this.directory = directory;
    }

    /**
     * Created lazily under the class lock, so concurrent first callers share one instance; the
     * Downloads path is fixed at that moment.
     */
    public static synchronized UpdateScanner getInstance() {
        if (instance == null) {
            instance = new UpdateScanner(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        }
        return instance;
    }

    /** Starts (true) or stops (false) watching the Downloads directory. */
    @SuppressWarnings("deprecation")
    public synchronized void scan(boolean enabled) {
        if (enabled && observer == null) {
            // CLOSE_WRITE fires when a writer closes the file and MOVED_TO when a file is renamed
            // into the directory, so files still being written are not handed over.
            observer = new FileObserver(directory.getPath(), FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
                @Override
                public void onEvent(int event, String path) {
                    if (path == null) {
                        return;
                    }
                    // Read again on every event; while no listener is set, events are dropped.
                    VirusScanManager manager = ProtectionManager.getInstance().activeFeatureListener;
                    if (manager != null) {
                        // the verdict comes back through the engine's scan listeners
                        manager.isPathClean(new File(directory, path).getPath());
                    }
                }
            };
            observer.startWatching();
        } else if (!enabled && observer != null) {
            observer.stopWatching();
            observer = null;
        }
    }
}

/*
 * get() returns a fixed string constant. ScanFileState walks a directory tree depth-first with an
 * explicit stack, counting every regular file and each readable one. start() must succeed before
 * scan() does anything. scan() runs once and then stays finished until start() is called again.
 * Setting cancelled stops the walk.
 */
package app.scan;

import java.io.File;
import java.io.IOException;
import java.util.Stack;

public final class FileWalker implements Bindings.InstanceFactory<String> {

  @Override
  public final Object get() {
    return "com.google.android.datatransport.events";
  }

  public static final class ScanFileState {
    public static final FileWalker instance = new FileWalker();
    private boolean initialized = false;
    private boolean finished;
    private boolean legacyRoot = false;
    private File rootDir;
    public final Stack<File> pending;
    public long scannedCount;
    public long matchedCount;
    public boolean cancelled = false;

    public ScanFileState() {
      pending = new Stack<>();
    }

    /**
     * Directories and missing paths return false, so only readable regular files count as matched.
     */
    public static boolean isReadableFile(File file) {
      return file.exists() && file.canRead() && file.isFile();
    }

    /**
     * A missing or unreadable directory clears initialized, which makes scan() a no-op. On
     * success, counters, cancelled and finished are reset. rootDir is assigned before
     * isSymlinkedPath runs because that method reads it and would throw on a null rootDir.
     */
    public final boolean start(File startDir) {
      boolean started = false;
      if (!startDir.exists() || !startDir.canRead()) {
        initialized = false;
      } else {
        cancelled = false;
        pending.removeAllElements();
        rootDir = startDir;
        pending.push(rootDir);
        finished = false;
        scannedCount = 0;
        matchedCount = 0;
        initialized = true;
        legacyRoot = isSymlinkedPath(startDir);
        started = true;
      }
      return started;
    }

    /**
     * Only files count, never directories. For a root holding a readable and an unreadable file,
     * the result is scannedCount 2 and matchedCount 1. finished is set even after cancellation, so
     * a repeat call does nothing until start() is called again.
     */
    public final void scan() {
      if (!initialized || finished) {
        return;
      }
      Stack<File> searchStack = new Stack<File>();
      searchStack.push(rootDir);
      File candidate = nextFile(searchStack);
      while (candidate != null && !cancelled) {
        scannedCount++;
        if (isReadableFile(candidate)) {
          matchedCount++;
        }
        candidate = nextFile(searchStack);
      }
      finished = true;
    }

    /**
     * Pops entries until a regular file appears. Directories push their children in list order, so
     * the last child listed is visited first. Entries that are neither file nor directory are
     * dropped. Symlinked directories are skipped unless legacyRoot is set. Returns null once the
     * stack empties or cancelled is set, and the stack keeps its state between calls so the walk
     * resumes.
     */
    public final File nextFile(final Stack<File> searchStack) {
      while (!searchStack.isEmpty() && !cancelled) {
        final File other = searchStack.pop();
        if (other.isFile()) {
          return other;
        }
        if (other.isDirectory() && (legacyRoot || !isSymlinkedPath(other))) {
          final String[] subFiles = other.list();
          // list() returns null on an I/O error, in which case the directory is silently skipped.
          if (subFiles != null) {
            for (int i = 0; i < subFiles.length; i++) {
              // Depth-first
              final File subFile = new File(other.getAbsolutePath(), subFiles[i]);
              subFiles[i] = null;
              searchStack.push(subFile);
            }
          }
        }
      }
      return null;
    }

    // True for the legacy emulated-storage alias, or for a top-level /storage/sdcard* entry
    // whose canonical path differs from its absolute path.
    private boolean isSymlinkedPath(File dir) {
      boolean isSymlink = false;
      final String path = dir.getAbsolutePath();
      // The legacy alias is treated as a symlink only when the root is not that alias itself.
      if (!rootDir.getAbsolutePath().equals("/storage/emulated/legacy") &&
              path.equals("/storage/emulated/legacy")) {
        isSymlink = true;
      } else if (path.startsWith("/storage/sdcard") && path.indexOf('/', 15) == -1) {
        String cpath;
        try {
          cpath = dir.getCanonicalPath();
        } catch (IOException ex) {
            ex.getMessage();
          cpath = path;
        }
        isSymlink = !path.equals(cpath);
      } else {
        isSymlink = false;
      }
      return isSymlink;
    }
  }
}

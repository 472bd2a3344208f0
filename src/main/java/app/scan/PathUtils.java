/*
 * Holds two independent sets of static string transforms on file paths. Helper swaps the device's
 * external storage root for a fixed name before a path leaves the device. Formatter cuts a path
 * down to its last two parts for log lines.
 */
package app.scan;

import android.os.Environment;

import java.io.File;

/**
 * Forms of a file path the engine reports: for the scan servers without the user's storage root,
 * and short forms for the log.
 */
public final class PathUtils {

    private PathUtils() {
    }

    /** Paths sent to the scan servers. */
    public static final class Helper {
        private Helper() {
        }

        /**
         * The path with the external storage root replaced by "/sdcard", so the server sees the
         * place of the file on the device but not the volume's name; null for a null path.
         */
        public static String displayPath(String path) {
            if (path == null) {
                return null;
            }
            File root = Environment.getExternalStorageDirectory();
            if (root != null) {
                String prefix = root.getAbsolutePath();
                // The root itself maps to the bare name. The next check needs the trailing slash,
                // so that a sibling such as "/storage/emulated/01" is not taken for a file under
                // "/storage/emulated/0".
                if (path.equals(prefix)) {
                    return "/sdcard";
                }
                if (path.startsWith(prefix + "/")) {
                    // For example, root "/storage/emulated/0" and path
                    // "/storage/emulated/0/Download/a.apk" give "/sdcard/Download/a.apk".
                    return "/sdcard" + path.substring(prefix.length());
                }
            }
            return path;
        }
    }

    /** Paths written to the log. */
    public static final class Formatter {
        private Formatter() {
        }

        /** The last directory and the file name, e.g. ".../Download/a.apk"; null stays null. */
        public static String shorten(String path) {
            if (path == null) {
                return null;
            }
            int last = path.lastIndexOf('/');
            // A path with no slash, or with only a leading one ("a.apk", "/a.apk"), has nothing to
            // cut.
            if (last <= 0) {
                return path;
            }
            int previous = path.lastIndexOf('/', last - 1);
            // previous is the slash before the parent directory, so
            // "/storage/emulated/0/Download/a.apk" gives ".../Download/a.apk". "/Download/a.apk"
            // has previous 0, is already short, and comes back whole.
            return previous <= 0 ? path : "..." + path.substring(previous);
        }
    }
}

/*
 * Collects candidate volume roots from three sources, each read on its own and empty when its
 * source fails. Helpers then canonicalize lists (sanitize), keep readable distinct roots
 * (filterValid) and drop roots nested in others (selectUsable). of() pools every source plus the
 * external storage directory to find the deepest root holding a file. equals and hashCode use the
 * path string, so contains() and duplicate checks compare paths as text.
 */
package app.scan;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A storage volume root the storage scan walks (StorageScanJob), and the sources it is found in:
 * /etc/vold.fstab, /proc/mounts and the StorageManager's volumes. Two volumes are the same when
 * their paths are.
 */
public final class VolumeInfo {
    /**
     * May be null; sanitize drops such entries, and equals and hashCode treat a null path as the
     * string "null".
     */
    public final File path;

    public VolumeInfo(File path) {
        this.path = path;
    }

    /** The mount points of the "dev_mount label mount_point part sysfs_path" lines of vold.fstab. */
    public static List<VolumeInfo> readVoldVolumes() {
        List<VolumeInfo> volumes = new ArrayList<>();
        // An IOException, such as from a missing /etc/vold.fstab, ends reading and returns the
        // volumes found so far, possibly none.
        try (BufferedReader reader = new BufferedReader(new FileReader("/etc/vold.fstab"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                StringTokenizer tokenizer = new StringTokenizer(line);
                // A line with fewer than five tokens or another first word is skipped; the next
                // token, the label, is read and thrown away.
                if (tokenizer.countTokens() >= 5 && tokenizer.nextToken().equals("dev_mount")) {
                    tokenizer.nextToken();
                    String mountPoint = tokenizer.nextToken();
                    // A mount point may carry options after a colon.
                    int colon = mountPoint.indexOf(':');
                    // colon > 0 keeps a point that starts with a colon whole; "/mnt/ext:opt"
                    // becomes "/mnt/ext".
                    if (colon > 0) {
                        mountPoint = mountPoint.substring(0, colon);
                    }
                    volumes.add(new VolumeInfo(new File(mountPoint)));
                }
            }
        } catch (IOException ignore) {
        }
        return volumes;
    }

    /** The mount points of the vold and fuse devices listed in a mounts file (/proc/mounts). */
    public static List<VolumeInfo> readMountsFile(String fileName) {
        List<VolumeInfo> volumes = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines whose device field starts with these prefixes count; the second
                // whitespace field of a mounts line is the mount point.
                if (line.startsWith("/dev/block/vold") || line.startsWith("/dev/fuse")) {
                    StringTokenizer tokenizer = new StringTokenizer(line);
                    if (tokenizer.countTokens() >= 2) {
                        tokenizer.nextToken();
                        volumes.add(new VolumeInfo(new File(tokenizer.nextToken())));
                    }
                }
            }
        } catch (IOException ignore) {
        }
        return volumes;
    }

    /** The directories of the StorageManager's volumes (API 24+; the directory itself from API 30). */
    public static List<VolumeInfo> readStorageVolumes() {
        List<VolumeInfo> volumes = new ArrayList<>();
        Context context = ScannerService.getContext();
        // Empty below API 24, where getStorageVolumes does not exist, or when the service has no
        // context.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return volumes;
        }
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (manager == null) {
            return volumes;
        }
        for (StorageVolume volume : manager.getStorageVolumes()) {
            File dir = null;
            // getDirectory is public from API 30 and returns null for an unmounted volume. Below
            // that, the hidden getPathFile is called by reflection, and any failure leaves dir
            // null, so the volume is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                dir = volume.getDirectory();
            } else {
                try {
                    dir = (File) StorageVolume.class.getMethod("getPathFile").invoke(volume);
                } catch (Exception ignore) {
                }
            }
            if (dir != null) {
                volumes.add(new VolumeInfo(dir));
            }
        }
        return volumes;
    }

    /**
     * The volume that holds the file: of the known volume roots (and the external storage
     * directory) the longest one the file's canonical path lies in; the file system root when none.
     */
    public static VolumeInfo of(File file) {
        String path;
        try {
            // Canonical, so symlinks resolve the same way as in the sanitized roots; if that
            // fails, the absolute path is used unchanged.
            path = file.getCanonicalPath();
        } catch (IOException e) {
            path = file.getAbsolutePath();
        }
        ArrayList<VolumeInfo> roots = new ArrayList<>();
        roots.addAll(readVoldVolumes());
        roots.addAll(readMountsFile("/proc/mounts"));
        roots.addAll(readStorageVolumes());
        // Added last so the primary external storage counts even when no source lists it.
        roots.add(new VolumeInfo(android.os.Environment.getExternalStorageDirectory()));
        sanitize(roots);
        // Starts at "/", so a file on no known root maps there. Only a strictly longer root
        // replaces the current best, so among equal lengths the first one found stays.
        VolumeInfo best = new VolumeInfo(new File("/"));
        for (Object item : roots) {
            VolumeInfo volume = (VolumeInfo) item;
            String root = volume.path.getPath();
            // For /storage/emulated/0/a.apk with roots /storage and /storage/emulated/0, both
            // match and the longer wins. A root of /data does not match /database/x, because the
            // test uses "/data/".
            if ((path.equals(root) || path.startsWith(withSlash(root)))
                    && root.length() > best.path.getPath().length()) {
                best = volume;
            }
        }
        return best;
    }

    /** The mount point of the volume. */
    public String getPath() {
        return path.getPath();
    }

    /** Drops entries without a path and replaces each path by its canonical form. */
    public static void sanitize(ArrayList<?> volumes) {
        @SuppressWarnings("unchecked")
        ArrayList<Object> list = (ArrayList<Object>) volumes;
        // Walks backwards so remove(i) does not shift entries still to be visited; entries that
        // are not VolumeInfo are removed too.
        for (int i = list.size() - 1; i >= 0; i--) {
            Object item = list.get(i);
            if (!(item instanceof VolumeInfo) || ((VolumeInfo) item).path == null) {
                list.remove(i);
                continue;
            }
            File path = ((VolumeInfo) item).path;
            try {
                // If canonicalization fails, the entry stays as it was.
                list.set(i, new VolumeInfo(path.getCanonicalFile()));
            } catch (IOException ignore) {
            }
        }
    }

    /** The distinct volumes whose root is an existing, readable directory. */
    public static ArrayList<VolumeInfo> filterValid(ArrayList<?> volumes) {
        ArrayList<VolumeInfo> valid = new ArrayList<>();
        for (Object item : volumes) {
            // Entries must be VolumeInfo objects with a non-null path, as sanitize leaves them.
            VolumeInfo volume = (VolumeInfo) item;
            // contains goes through equals, so a second entry with the same path string is skipped
            // and the first keeps its place.
            if (volume.path.isDirectory() && volume.path.canRead() && !valid.contains(volume)) {
                valid.add(volume);
            }
        }
        return valid;
    }

    /**
     * The volumes left when every volume inside another one is dropped; a slash is added before
     * the prefix test, so /mnt/sdcard2 is not inside /mnt/sdcard.
     */
    public static List<VolumeInfo> selectUsable(List<VolumeInfo> volumes) {
        // Removes from a copy while testing against the untouched input, so dropping one entry
        // does not change what the others are compared with.
        List<VolumeInfo> result = new ArrayList<>(volumes);
        Iterator<VolumeInfo> iterator = result.iterator();
        while (iterator.hasNext()) {
            String current = withSlash(iterator.next().path.toString());
            for (VolumeInfo other : volumes) {
                String root = withSlash(other.path.toString());
                // Equal roots are not treated as nested, so duplicates both stay. From /storage
                // and /storage/emulated/0, the latter is dropped.
                if (!current.equals(root) && current.startsWith(root)) {
                    iterator.remove();
                    break;
                }
            }
        }
        return result;
    }

    private static String withSlash(String path) {
        // Leaves "/" and any path already ending in a slash alone.
        return path.endsWith("/") ? path : path + "/";
    }

    @Override
    public boolean equals(Object other) {
        // Compares path strings, so a symlink path and its target differ until sanitize
        // canonicalizes both.
        return other instanceof VolumeInfo && String.valueOf(path).equals(String.valueOf(((VolumeInfo) other).path));
    }

    @Override
    public int hashCode() {
        // Hashes the same string that equals compares, keeping the two consistent for hash-based
        // collections.
        return String.valueOf(path).hashCode();
    }
}

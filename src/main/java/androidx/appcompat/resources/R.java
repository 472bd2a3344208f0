package androidx.appcompat.resources;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import app.scan.FileEntry;
import app.scan.ScannerService;

/**
 * The app's own helpers that its scan engine reaches under this name (the appcompat-resources
 * library is not part of the app).
 */
public final class R {

    private R() {
    }

    /**
     * Builds the skeleton of an APK: a reduced copy the scanbox can judge when the whole file is
     * too big to send. The recipe is JSON: {"APK": {"include": [...], "add": [...]}}; an include
     * item names a "file" (kept whole) or a "dir" (every entry below it), and with "preview" only
     * that many first bytes of each entry are kept; an add item names an empty "file" that marks
     * the copy as a skeleton.
     */
    public static final class iF {

        private iF() {
        }

        /**
         * The skeleton of the entry's APK, written to the app's cache directory; null when the
         * recipe is not valid JSON or the APK cannot be read or copied.
         */
        public static File ॱ(FileEntry entry, String recipe) {
            Context context = ScannerService.getContext();
            if (entry == null || recipe == null || context == null) {
                return null;
            }
            JSONArray include;
            JSONArray add;
            try {
                JSONObject apk = new JSONObject(recipe).getJSONObject("APK");
                include = apk.optJSONArray("include");
                add = apk.optJSONArray("add");
            } catch (JSONException e) {
                return null;
            }
            File dir = new File(context.getCacheDir(), "skeletons");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            String sha1 = entry.getSha1();
            File out = new File(dir, "skeleton_" + (sha1 != null ? sha1 : Long.toString(System.nanoTime())) + ".apk");
            try (ZipFile zip = new ZipFile(entry.getAbsolutePath());
                 ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(out))) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                byte[] buffer = new byte[8192];
                while (entries.hasMoreElements()) {
                    ZipEntry source = entries.nextElement();
                    if (source.isDirectory()) {
                        continue;
                    }
                    long limit = limitFor(source.getName(), include);
                    if (limit == 0) {
                        continue;
                    }
                    zipOut.putNextEntry(new ZipEntry(source.getName()));
                    try (InputStream in = zip.getInputStream(source)) {
                        long left = limit;
                        int n;
                        while (left != 0 && (n = in.read(buffer, 0, (int) (left < 0 ? buffer.length : Math.min(buffer.length, left)))) > 0) {
                            zipOut.write(buffer, 0, n);
                            if (left > 0) left -= n;
                        }
                    }
                    zipOut.closeEntry();
                }
                if (add != null) {
                    for (int i = 0; i < add.length(); i++) {
                        JSONObject item = add.optJSONObject(i);
                        String name = (item == null) ? null : item.optString("file", null);
                        if (name != null && zip.getEntry(name) == null) {
                            zipOut.putNextEntry(new ZipEntry(name));
                            zipOut.closeEntry();
                        }
                    }
                }
            } catch (IOException e) {
                out.delete();
                return null;
            }
            return out;
        }

        /** Bytes to keep of the entry: -1 all, 0 none, else the preview size. */
        private static long limitFor(String name, JSONArray include) {
            if (include == null) {
                return 0;
            }
            for (int i = 0; i < include.length(); i++) {
                JSONObject item = include.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String file = item.optString("file", null);
                String dirName = item.optString("dir", null);
                boolean matches = (file != null && file.equals(name)) || (dirName != null && name.startsWith(dirName));
                if (matches) {
                    long preview = item.optLong("preview", -1L);
                    return preview >= 0 ? preview : -1L;
                }
            }
            return 0;
        }
    }
}

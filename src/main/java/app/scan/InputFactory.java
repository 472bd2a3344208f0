/*
 * Static checks that classify a file before a scan. isEicar fully reads a file only when it is
 * small enough and compares its text; isApk opens the file as a zip and looks for the manifest
 * entry; isSplit goes by the file name alone. createFromList is the fallback when none of these
 * apply: it returns an OnlineSource for the first strategy that has entries.
 */
package app.scan;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Tells what kind of scan input a file is (the EICAR test file, an APK, a split APK), and makes the
 * scan entry of a file that only the custom strategies of a scan can take.
 */
public final class InputFactory {
    /** The EICAR anti-virus test string; a test file starts with it. */
    private static final String EICAR =
            "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    /** The test file may be followed by up to 128 bytes of white space. */
    private static final int EICAR_MAX_SIZE = 68 + 128;

    private InputFactory() {
    }

    /** True for the EICAR test file: the EICAR string, then only white space. */
    public static boolean isEicar(File file) {
        long length = file.length();
        // Sizes outside the range are rejected without reading. A file shorter than the string
        // cannot start with it, and one over 196 bytes (68 + 128) has more trailing bytes than
        // allowed.
        if (length < EICAR.length() || length > EICAR_MAX_SIZE) {
            return false;
        }
        byte[] data = new byte[(int) length];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            // read may return fewer bytes than asked, so the loop keeps filling the buffer. If the
            // file shrank, the loop stops at end of stream and only the bytes read are compared.
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
            // ISO-8859-1 maps every byte to exactly one char, so any content decodes. trim removes
            // every char up to and including the space, control chars too.
            String text = new String(data, 0, read, StandardCharsets.ISO_8859_1);
            return text.startsWith(EICAR) && text.substring(EICAR.length()).trim().isEmpty();
        } catch (IOException e) {
            return false;
        }
    }

    /** True for a zip archive that holds an AndroidManifest.xml. */
    public static boolean isApk(File file) {
        // A file that is not a zip throws ZipException, which is an IOException, so the method
        // gives false.
        try (ZipFile zip = new ZipFile(file)) {
            return zip.getEntry("AndroidManifest.xml") != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** True for a split APK, which the package installer names split_*.apk. */
    public static boolean isSplit(File file) {
        String name = file.getName();
        return name.startsWith("split_") && name.endsWith(".apk");
    }

    /**
     * The entry of a file that no built-in type claims, when a strategy of the scan has hints:
     * the file goes to the cloud lookup by its SHA-1 (ONLINE_PRECOGNIZED). Null when no strategy
     * has hints.
     */
    public static FileEntry createFromList(File file, List<ScanResolver> strategies) {
        for (ScanResolver strategy : strategies) {
            // Only the first strategy with a non-empty entries list is used, and its label is
            // passed to the OnlineSource.
            if (strategy != null && strategy.entries != null && !strategy.entries.isEmpty()) {
                return new OnlineSource(file, strategy.label, true, false);
            }
        }
        return null;
    }
}

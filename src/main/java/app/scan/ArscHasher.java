/*
 * Reads a whole stream into memory and turns it into a fuzzy hash string. A rolling hash over the
 * bytes picks cut points, and a running hash of each piece between cut points becomes one base-64
 * character. Two strings are built in the same pass, one for the block size and one for double it,
 * and the block size is found by starting large enough and halving until the first string is long
 * enough.
 */
package app.scan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The ssdeep (spamsum) context-triggered piecewise hash, "blocksize:hash:hash2", which the scan
 * servers compare by similarity; the engine sends it for an APK's resources.arsc.
 */
public final class ArscHasher {
    private static final int ROLLING_WINDOW = 7;
    private static final long MIN_BLOCKSIZE = 3;
    private static final long HASH_PRIME = 0x01000193L;
    private static final long HASH_INIT = 0x28021967L;
    private static final int SPAMSUM_LENGTH = 64;
    private static final String B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /**
     * Keeps every running value within 32 bits; h is below 2^32 and HASH_PRIME below 2^25, so
     * their product stays well inside a long before masking.
     */
    private static final long MASK = 0xffffffffL;

    public ArscHasher() {
    }

    /** The hash of a zip entry (an APK's resources.arsc); null for an empty entry. */
    public static String hash(java.util.zip.ZipFile zip, java.util.zip.ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            return of(in);
        }
    }

    /** The hash of the whole stream; null for an empty stream. */
    public static String of(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        byte[] data = out.toByteArray();
        return data.length == 0 ? null : of(data);
    }

    static String of(byte[] data) {
        long blockSize = MIN_BLOCKSIZE;
        // Finds the smallest size 3·2^k for which 64 pieces can cover the data; for 1000 bytes it
        // goes 3, 6, 12, 24 and stops at 24, since 24·64 = 1536 ≥ 1000.
        while (blockSize * SPAMSUM_LENGTH < data.length) {
            blockSize *= 2;
        }
        while (true) {
            StringBuilder first = new StringBuilder();
            StringBuilder second = new StringBuilder();
            long h = HASH_INIT;
            long h2 = HASH_INIT;
            long r1 = 0, r2 = 0, r3 = 0;
            int[] window = new int[ROLLING_WINDOW];
            int count = 0;
            for (byte b : data) {
                int c = b & 0xff;
                h = ((h * HASH_PRIME) & MASK) ^ c;
                h2 = ((h2 * HASH_PRIME) & MASK) ^ c;
                // rolling hash over the last 7 bytes
                r2 = (r2 - r1 + (long) ROLLING_WINDOW * c) & MASK;
                r1 = (r1 + c - window[count % ROLLING_WINDOW]) & MASK;
                window[count % ROLLING_WINDOW] = c;
                count++;
                r3 = ((r3 << 5) & MASK) ^ c;
                long rolling = (r1 + r2 + r3) & MASK;
                // A cut point falls where the rolling value is one less than a multiple of the
                // block size; the first string stops taking pieces at 63 characters so the tail
                // character added below keeps it at most 64.
                if (rolling % blockSize == blockSize - 1 && first.length() < SPAMSUM_LENGTH - 1) {
                    first.append(B64.charAt((int) (h % 64)));
                    h = HASH_INIT;
                }
                if (rolling % (blockSize * 2) == blockSize * 2 - 1 && second.length() < SPAMSUM_LENGTH / 2 - 1) {
                    second.append(B64.charAt((int) (h2 % 64)));
                    h2 = HASH_INIT;
                }
            }
            // Whatever bytes followed the last cut point still form one final piece.
            if (h != HASH_INIT) {
                first.append(B64.charAt((int) (h % 64)));
            }
            if (h2 != HASH_INIT) {
                second.append(B64.charAt((int) (h2 % 64)));
            }
            // Too few pieces for this block size: try again with half of it.
            if (blockSize > MIN_BLOCKSIZE && first.length() < SPAMSUM_LENGTH / 2) {
                // For example, block size 24 giving fewer than 32 characters is redone from the
                // start at 12; once at 3 the result is returned however short it is.
                blockSize /= 2;
                continue;
            }
            return blockSize + ":" + first + ":" + second;
        }
    }
}

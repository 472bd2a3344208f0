/*
 * Holds static helpers only, so it is never instantiated.
 */
package com.telteno.ufo.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * File helpers of the scanning engine.
 */
public final class FileUtility {

    private FileUtility() {
    }

    /** The CRC-32 of the stream's bytes; the stream is read to its end and closed. */
    public static long calculateCrc(InputStream in) throws IOException {
        CRC32 crc = new CRC32();
        // Try-with-resources closes the stream even when a read throws, and the IOException still
        // reaches the caller.
        try (InputStream stream = in) {
            byte[] buffer = new byte[8192];
            // Only the n bytes actually read are added, so a short last read is not padded; an
            // empty stream gives 0.
            for (int n; (n = stream.read(buffer)) != -1; ) {
                crc.update(buffer, 0, n);
            }
        }
        return crc.getValue();
    }
}

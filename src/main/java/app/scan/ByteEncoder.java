/*
 * Two static helpers, one for each direction of the command's text/byte conversion.
 */
package app.scan;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Turns the parts of a signed remote command into bytes and back: a key text into its UTF-8
 * bytes, and a digest into the Base64 text that the command carries as its signature.
 */
public final class ByteEncoder {
    private ByteEncoder() {
    }

    /** The Base64 text (one line, no padding breaks) of the bytes. */
    public static String encode(byte[] data) {
        // NO_WRAP leaves out the line breaks that Base64.DEFAULT inserts every 76 characters.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** The UTF-8 bytes of the text; an empty array for null. */
    public static byte[] encode(String text) {
        // A null text gives zero bytes instead of throwing.
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }
}

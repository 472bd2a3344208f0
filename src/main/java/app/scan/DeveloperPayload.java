/*
 * Turns a purchase's developer payload back into the licence key by reversing URL-safe, unpadded,
 * unwrapped Base64 and reading the bytes as UTF-8.
 */
package app.scan;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Reads the licence key back out of a purchase's developer payload, which carries it encoded as
 * {@link PayloadUtils#encode(String)} writes it (URL-safe Base64 of the UTF-8 bytes).
 */
final class DeveloperPayload {
    private DeveloperPayload() {
    }

    /** Decodes a developer payload into the licence key; null stays null. */
    static String toLicenseKey(String payload) {
        if (payload == null) {
            return null;
        }
        // The flags must match the encoding side, or the decoded bytes differ.
        return new String(Base64.decode(payload, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
                StandardCharsets.UTF_8);
    }
}

/*
 * Converts activation codes between the form users type and the form that is stored and shown.
 * Both methods are static and keep no state; formatCode always normalizes first, so any spacing or
 * case gives the same shown form.
 */
package app.scan;

import java.util.Locale;

/**
 * Activation (subscription) codes: the stored form is upper case letters and digits only, and the
 * shown form splits that into groups of four joined by dashes, such as "ABCD-EFGH-IJKL".
 * An instance is handed to the server clients that send the code along with their requests.
 */
public final class ActivationCodes {
    private static final int GROUP_LENGTH = 4;

    public ActivationCodes() {
    }

    /**
     * Turns a typed or pasted code into its stored form: case, spaces, dashes and any other
     * separators do not count. Null stays null.
     */
    public static String normalizeCode(String code) {
        if (code == null) {
            return null;
        }
        // Locale.ROOT keeps the upper-casing the same on every device locale, for example for 'i'
        // on a Turkish device; letters outside A to Z, such as accented ones, are then removed,
        // not kept.
        return code.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }

    /**
     * Returns the code in its shown form, for example "abcd efgh-ijkl" becomes "ABCD-EFGH-IJKL".
     * A null or empty code gives an empty string, so callers can put the result into a text or a
     * URL without a check.
     */
    public static String formatCode(String code) {
        String normalized = normalizeCode(code);
        if (normalized == null || normalized.isEmpty()) {
            return "";
        }
        // The capacity is the length plus one dash per four characters, which is one more than
        // needed when the length is a multiple of four: 12 characters reserve 15 for a
        // 14-character result.
        StringBuilder builder = new StringBuilder(normalized.length() + normalized.length() / GROUP_LENGTH);
        for (int i = 0; i < normalized.length(); i++) {
            // A dash goes before positions 4, 8 and so on, so a 10-character code gives
            // "ABCD-EFGH-IJ" with a short last group.
            if (i > 0 && i % GROUP_LENGTH == 0) {
                builder.append('-');
            }
            builder.append(normalized.charAt(i));
        }
        return builder.toString();
    }
}

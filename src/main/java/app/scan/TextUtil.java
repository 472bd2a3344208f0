/*
 * Holds a static helper that flattens whitespace in a string.
 */
package app.scan;

/**
 * Text helpers for showing strings on a single line.
 */
public final class TextUtil {

    private TextUtil() {
    }

    /**
     * Collapses every run of whitespace, line breaks included, into one space and trims both
     * ends, so the text fits one line. For example " a\n  b " gives "a b".
     */
    public static String normalize(String text) {
        // In Java regex \s matches only ASCII whitespace by default, so a no-break space stays;
        // null text throws.
        return text.trim().replaceAll("\\s+", " ");
    }
}

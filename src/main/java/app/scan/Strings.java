/*
 * Holds a static check for text with no visible characters.
 */
package app.scan;

/** Small string tests. */
public final class Strings {
    private Strings() {
    }

    /** True when the text is empty or holds only white space. */
    public static boolean isBlank(CharSequence text) {
        // Empty text returns true without looping; a null argument throws NullPointerException at
        // length().
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}

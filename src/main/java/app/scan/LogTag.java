/*
 * Wraps a log tag that is checked at construction: null throws, and tags over 23 characters are
 * rejected, so a 23-character tag passes but a 24-character one fails.
 */
package app.scan;

public final class LogTag {
    private final String tag;
    private final String secondaryTag;

    private LogTag(String str) {
        if (str == null) {
            throw new NullPointerException(String.valueOf("log tag cannot be null"));
        }
        if (str.length() > 23) {
            throw new IllegalArgumentException(String.format("tag \"%s\" is longer than the %d character maximum", str, 23));
        }
        this.tag = str;
        this.secondaryTag = null;
    }

    public LogTag(String str, byte b) {
        this(str);
    }
}

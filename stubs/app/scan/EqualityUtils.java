// Firebase measurement's equality helper (an internal class of its library), written here under the name AppRecord calls.
package app.scan;

/** Null-safe equality of the values an app record keeps. */
final class EqualityUtils {
    private EqualityUtils() {
    }

    static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /** A missing flag counts as false. */
    static boolean areEqualBooleans(Boolean first, Boolean second) {
        return Boolean.TRUE.equals(first) == Boolean.TRUE.equals(second);
    }
}

// Stand-in (not Google's class): Firebase measurement's switch for consent handling.
package app.scan;

/** Whether the measurement service handles consent; it does here. */
final class ConsentFeature {
    private ConsentFeature() {
    }

    static boolean isEnabled() {
        return true;
    }
}

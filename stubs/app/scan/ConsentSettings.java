// Stand-in (not Google's class): Firebase measurement's consent settings of an app, as its consent string gives them.
package app.scan;

/** An app's consent, read from its consent string. */
final class ConsentSettings {
    private final String value;

    private ConsentSettings(String value) {
        this.value = value == null ? "" : value;
    }

    static ConsentSettings fromString(String value) {
        return new ConsentSettings(value);
    }

    /** Whether this consent differs from the earlier one (none counts as different). */
    boolean isChangedFrom(ConsentSettings previous) {
        return previous == null || !value.equals(previous.value);
    }

    @Override
    public String toString() {
        return value;
    }
}

package app.scan;

/**
 * Each key carries a fixed numeric code, and that code, not the ordinal, is what getCode returns.
 */
public enum SettingKey implements ValueProvider {
    /**
     * The codes run from 0 to 9 with no gaps; a new key needs a code not already used.
     */
    SETTINGS_VERSION(0),

    APPLICATION_CONTROL_ENABLED(1),

    TIME_LIMITS_ENABLED(2),

    FORCE_REFRESH_APPS(3),

    AD_HOC_TIME(4),

    MALFUNCTION_STATUS(5),

    BLOCK_NEW_APPS(6),

    HAS_APP_CONTROL_CONSENT(7),

    REMOTE_APP_CONTROL_ENABLED(8),

    REMOVE_UNINSTALLED_APPLICATIONS_FROM_DATABASE(9);

    /**
     * The numeric value of the settings key.
     */
    private final int value;

    /**
     * Constructor for settings key.
     * @param value The numeric value of the settings key.
     */
    SettingKey(int value) {
        this.value = value;
    }

    /**
     * Called to get the numeric value of the settings key.
     */
    @Override
    public final int getCode() {
        return value;
    }
}

/*
 * Wraps one boolean entry of the SharedPreferences that PreferenceStore2.getPreferences returns.
 * The first getValue reads the stored value, or the default, and caches it. setValue writes
 * through with apply and updates the cache.
 */
package app.scan;

import android.content.SharedPreferences;

import androidx.core.util.Preconditions;

public final class BooleanPreference {
    private final PreferenceStore2 preferences;

    private final String key;
    private final boolean defaultValue;

    private boolean loaded;
    private boolean value;

    public BooleanPreference(PreferenceStore2 preferenceManager, String key, boolean defaultValue) {
        this.preferences = preferenceManager;
        Preconditions.checkStringNotEmpty(key);

        this.key = key;
        this.defaultValue = defaultValue;
    }

    public final boolean getValue() {
        if (!this.loaded) {
            this.loaded = true;

            SharedPreferences sharedPreferences = this.preferences.getPreferences();
            this.value = sharedPreferences.getBoolean(this.key, this.defaultValue);
        }

        return this.value;
    }

    /**
     * loaded is not set here, so a first getValue afterwards still reads SharedPreferences. Since
     * apply updates memory at once, that read sees the new value.
     */
    public final void setValue(boolean value) {
        SharedPreferences sharedPreferences = this.preferences.getPreferences();

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(this.key, value);

        editor.apply();

        this.value = value;
    }
}

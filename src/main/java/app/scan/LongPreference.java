/*
 * Gives lazy, cached access to one long entry in the store's SharedPreferences. getValue reads the
 * preference once, falling back to the default, and then serves the cached value. setValue stores
 * through apply and refreshes the cache.
 */
package app.scan;

import android.content.SharedPreferences;

import androidx.core.util.Preconditions;

public final class LongPreference {
    private final PreferenceStore2 preferences;

    private final String key;
    private final long defaultValue;

    private boolean loaded;
    private long value;

    public LongPreference(PreferenceStore2 preferenceManager, String key, long defaultValue) {
        this.preferences = preferenceManager;
        Preconditions.checkStringNotEmpty(key);

        this.key = key;
        this.defaultValue = defaultValue;
    }

    public final long getValue() {
        if (!this.loaded) {
            this.loaded = true;

            SharedPreferences sharedPreferences = this.preferences.getPreferences();
            this.value = sharedPreferences.getLong(this.key, this.defaultValue);
        }

        return this.value;
    }

    /**
     * Does not mark the value loaded. A later first getValue rereads SharedPreferences, and that
     * read returns this value because apply updates the in-memory map immediately.
     */
    public final void setValue(long value) {
        SharedPreferences sharedPreferences = this.preferences.getPreferences();

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(this.key, value);

        editor.apply();
        this.value = value;
    }
}

/*
 * Keeps string settings under keys in one private SharedPreferences file named "upstream".
 */
package app.scan;

import android.content.Context;
import android.content.SharedPreferences;

/** The analytics client's settings, in a private preferences file. */
final class PreferenceStore implements Storage {
    private final SharedPreferences preferences;

    PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("upstream", Context.MODE_PRIVATE);
    }

    /** The stored value, or the fallback when none is stored. */
    @Override
    public String get(String key, String fallback) {
        return preferences.getString(key, fallback);
    }

    @Override
    public void put(String key, String value) {
        // apply updates the in-memory preferences at once and writes to disk in the background. A
        // get right after a put therefore sees the new value.
        preferences.edit().putString(key, value).apply();
    }
}

package app.scan;

import android.content.Context;
import android.content.SharedPreferences;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ufo.SettingException;

import java.util.HashMap;
import java.util.Map;

/**
 * The scan engine's own settings: switches (ULSETT_a1...) and values (ULSETT_z1...), kept in the
 * app's private preferences "ultralight_settings" and cached once read. A switch never set is off;
 * a value never set is null. A key without the ULSETT_ prefix is no setting: SettingException.
 */
public final class Settings2 {
    private static final String PREFERENCES_NAME = "ultralight_settings";
    private static final String KEY_PREFIX = "ULSETT_";
    private static Settings2 instance;

    private final SharedPreferences preferences;
    /** The values read or written so far; a key that holds no value is not cached. */
    private final Map<String, Object> cache = new HashMap<>();

    private Settings2(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized Settings2 getInstance() {
        if (instance == null) {
            instance = new Settings2(MobileSecurityApplication.getAppContext());
        }
        return instance;
    }

    public synchronized boolean getBoolean(String key) {
        return Boolean.TRUE.equals(read(key));
    }

    public synchronized String getString(String key) {
        Object value = read(key);
        return (value instanceof String) ? (String) value : null;
    }

    public synchronized void setString(String key, String value) {
        checkKey(key);
        preferences.edit().putString(key, value).apply();
        if (value != null) {
            cache.put(key, value);
        } else {
            cache.remove(key);
        }
    }

    private Object read(String key) {
        checkKey(key);
        if (!cache.containsKey(key)) {
            Object stored = preferences.getAll().get(key);
            if (stored != null) {
                cache.put(key, stored);
            }
            return stored;
        }
        return cache.get(key);
    }

    private static void checkKey(String key) {
        if (key == null || !key.startsWith(KEY_PREFIX)) {
            throw new SettingException("Not a scan engine setting: " + key);
        }
    }
}

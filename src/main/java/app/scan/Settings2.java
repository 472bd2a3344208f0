/*
 * A lazily created singleton over one private preferences file, with a read-through cache in front
 * of it and per-key change listeners. Every read and write first passes checkKey. Reads fill the
 * cache from getAll on first use. put commits synchronously, caches the value only when the commit
 * succeeds, and then tells the key's listeners outside the lock. All access to the cache and the
 * listener map happens under this object's monitor.
 */
package app.scan;

import android.content.Context;
import android.content.SharedPreferences;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ufo.SettingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The scan engine's own settings: switches (ULSETT_a1...) and values (ULSETT_z1...), kept in the
 * app's private preferences "ultralight_settings" and cached once read. A switch never set is off;
 * a value never set is null. A key without the ULSETT_ prefix is no setting: SettingException.
 */
public final class Settings2 {
    private static final String PREFERENCES_NAME = "ultralight_settings";
    private static final String KEY_PREFIX = "ULSETT_";
    /**
     * Created on the first getInstance call from the application context and kept for the rest of
     * the process.
     */
    private static Settings2 instance;

    final SharedPreferences preferences;
    /** The values read or written so far; a key that holds no value is not cached. */
    final Map<String, Object> cache = new HashMap<>();
    /** Listeners by the key they follow; told after a put of that key. */
    private final Map<String, List<SettingsListener>> listeners = new HashMap<>();

    /** Told when a followed setting is written. */
    public interface SettingsListener {
        void onSettingChanged(String key, Object value);
    }

    private Settings2(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized Settings2 getInstance() {
        if (instance == null) {
            instance = new Settings2(MobileSecurityApplication.getAppContext());
        }
        return instance;
    }

    /**
     * Only a stored Boolean true counts; a stored string "true" or a number reads as false.
     */
    public synchronized boolean getBoolean(String key) {
        return Boolean.TRUE.equals(read(key));
    }

    /** The stored text; an unset key reads as empty, as the engine's checks expect. */
    public synchronized String getString(String key) {
        Object value = read(key);
        // A stored non-text value also reads as empty.
        return (value instanceof String) ? (String) value : "";
    }

    public void setString(String key, String value) {
        put(key, value);
    }

    /** Same as getBoolean: a switch is enabled when it holds true. */
    public synchronized boolean isEnabled(String key) {
        return getBoolean(key);
    }

    /** A value never set (or not a number) reads as 0. */
    public synchronized long getLong(String key) {
        Object value = read(key);
        // A stored Integer widens here, so a value written by putInt also reads through getLong.
        return (value instanceof Number) ? ((Number) value).longValue() : 0L;
    }

    /** A value never set (or not a number) reads as 0. */
    public synchronized int getInt(String key) {
        Object value = read(key);
        // A stored Long is narrowed by intValue, so a value outside int range wraps.
        return (value instanceof Number) ? ((Number) value).intValue() : 0;
    }

    public synchronized void setLong(String key, long value) {
        putLong(key, value);
    }

    /** True when the key is a setting that holds a value; a key that is no setting throws. */
    public synchronized boolean containsSetting(String key) {
        // A stored false or 0 still counts as present.
        return read(key) != null;
    }

    /** Each put writes the preferences at once and returns whether the write succeeded. */
    public boolean putBoolean(String key, boolean value) {
        return put(key, Boolean.valueOf(value));
    }

    public boolean putString(String key, String value) {
        return put(key, value);
    }

    public boolean putInt(String key, int value) {
        return put(key, Integer.valueOf(value));
    }

    public boolean putLong(String key, long value) {
        return put(key, Long.valueOf(value));
    }

    /** Puts a value into the cache only, for a value the caller already wrote. */
    public synchronized void cacheValue(String key, Object value) {
        // A null value removes the entry, so the next read goes back to the preferences. The
        // preferences file itself is not written here.
        checkKey(key);
        if (value != null) {
            cache.put(key, value);
        } else {
            cache.remove(key);
        }
    }

    public synchronized void addListener(String key, SettingsListener listener) {
        checkKey(key);
        List<SettingsListener> list = listeners.get(key);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(key, list);
        }
        // Adding the same listener twice for a key keeps a single entry, judged by equals.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    private boolean put(String key, Object value) {
        List<SettingsListener> toTell;
        boolean written;
        synchronized (this) {
            checkKey(key);
            SharedPreferences.Editor editor = preferences.edit();
            // null removes the key. Boolean, Integer and Long keep their types. Anything else is
            // stored as text, and from the public methods that can only be a String.
            if (value == null) {
                editor.remove(key);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else {
                editor.putString(key, value.toString());
            }
            // commit writes synchronously and returns false on failure. In that case the cache
            // keeps its old value and no listener is told.
            written = editor.commit();
            if (written) {
                cacheValue(key, value);
            }
            List<SettingsListener> list = listeners.get(key);
            // The copy lets listeners be told after the lock is released without racing
            // addListener.
            toTell = (list == null) ? null : new ArrayList<>(list);
        }
        // Listeners are told outside the lock, so they may read the settings again.
        if (written && toTell != null) {
            for (SettingsListener listener : toTell) {
                listener.onSettingChanged(key, value);
            }
        }
        return written;
    }

    /**
     * Called only from synchronized methods, so the cache is always read under the monitor. An
     * unset key is never cached, so every read of it goes back to getAll.
     */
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
        // A null key fails the same way as a key without the prefix.
        if (key == null || !key.startsWith(KEY_PREFIX)) {
            throw new SettingException("Not a scan engine setting: " + key);
        }
    }
}

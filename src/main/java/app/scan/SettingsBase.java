/*
 * Stores typed settings as strings in one private SharedPreferences file, keyed by each key's
 * numeric code. A read looks in the open batch first, then in the file, then at the serialized
 * default. A write goes straight to the file unless a batch is open, in which case it waits for
 * commitBatch. Serializer turns values into the stored strings and back. write compares each new
 * string with the current one to decide which keys the listeners hear of, and it calls them after
 * the commit and outside the lock.
 */
package app.scan;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A settings store kept in the shared preferences file named by the store. Each key is stored
 * under its numeric code as the string that the serializer makes of its value; a key that was
 * never written reads as its default. Listeners hear of every key whose value changed.
 */
public abstract class SettingsBase<K extends ValueProvider> {

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; Locale.US keeps
     * the stored text the same whatever the device locale.
     */
    public static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        }
    };

    /**
     * Guards batch, changed and the read-compare-write steps in write; getString takes it again
     * from inside write, which Java monitors allow.
     */
    protected final Object lock = new Object();
    protected final Map<K, Object> defaultValues;
    public final Serializer serializer = new Serializer();

    private final SharedPreferences preferences;
    private final CopyOnWriteArrayList<MessageCallback> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keys flagged through setChanged; write removes a flag when it uses it.
     */
    private final Set<K> changed = new HashSet<>();
    /**
     * Pending strings of an open batch, in insertion order; null when no batch is open.
     */
    private Map<K, String> batch;

    protected SettingsBase(Context context, String name, Map<K, Object> defaults) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Copied, so later changes to the caller's map do not alter the defaults.
        this.defaultValues = new HashMap<>(defaults);
    }

    /** Keys are found by their codes, so the store needs no list of them. */
    protected final void registerKeys(K[] keys) {
    }

    public String getString(K key) {
        synchronized (lock) {
            // An open batch shadows the file, so a reader sees pending writes before commitBatch.
            if (batch != null && batch.containsKey(key)) {
                return batch.get(key);
            }
            String code = String.valueOf(key.getCode());
            // contains tells a key that was never written, which falls through to its default,
            // apart from a stored value.
            if (preferences.contains(code)) {
                return preferences.getString(code, null);
            }
            // The default is serialized on every read so each getter parses the same string form;
            // a key with no default reads as null.
            return serializer.serialize(defaultValues.get(key), null);
        }
    }

    public boolean getBoolean(K key) {
        // A null or other string reads as false, since parseBoolean accepts only "true", ignoring
        // case.
        return Boolean.parseBoolean(getString(key));
    }

    public Number getNumber(K key) {
        String value = getString(key);
        if (value == null || value.isEmpty()) {
            return null;
        }
        // A dot selects Double, otherwise Long: "2.9" becomes a Double that getInt truncates to 2,
        // while "42" becomes a Long.
        return value.contains(".") ? (Number) Double.valueOf(value) : (Number) Long.valueOf(value);
    }

    public int getInt(K key) {
        Number value = getNumber(key);
        // A missing value reads as 0; a Long beyond the int range is narrowed by intValue to its
        // low 32 bits.
        return value == null ? 0 : value.intValue();
    }

    public long getLong(K key) {
        Number value = getNumber(key);
        return value == null ? 0L : value.longValue();
    }

    /** The stored date; a key with no date reads as the epoch. */
    public Date getDate(K key) {
        // Both a missing value and a string the date pattern cannot parse come back as null here.
        Date date = (Date) serializer.deserialize(getString(key), Date.class);
        return date != null ? date : new Date(0L);
    }

    public <T> T get(K key, Class<T> type) {
        return get(key, (Type) type);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(K key, Type type) {
        // Unchecked: the caller's T must match the Type, or the cast fails where the result is
        // used.
        return (T) serializer.deserialize(getString(key), type);
    }

    public void setString(K key, String value) {
        Map<K, String> values = new LinkedHashMap<>();
        synchronized (lock) {
            if (batch != null) {
                // While a batch is open nothing is written or reported; setting the same key again
                // replaces its pending value.
                batch.put(key, value);
                return;
            }
            values.put(key, value);
        }
        // Called after leaving the lock; write takes the lock itself and then calls the listeners
        // unlocked.
        write(values);
    }

    public void put(K key, Object value) {
        // Serialized with the value's runtime class; set takes a generic Type for Gson instead.
        setString(key, serializer.serialize(value, null));
    }

    public void set(K key, Object value, Type type) {
        setString(key, serializer.serialize(value, type));
    }

    /** With true, the next write of the key is reported to the listeners even if it is equal. */
    public void setChanged(K key, boolean isChanged) {
        synchronized (lock) {
            if (isChanged) {
                changed.add(key);
            } else {
                changed.remove(key);
            }
        }
    }

    public void beginBatch() {
        synchronized (lock) {
            // Replaces any batch already open, dropping its pending values.
            batch = new LinkedHashMap<>();
        }
    }

    public void commitBatch() {
        Map<K, String> values;
        synchronized (lock) {
            // The batch is taken and cleared under the lock before writing, so getString inside
            // write reads the file, not the batch.
            values = batch;
            batch = null;
        }
        // Without an open batch, commitBatch does nothing.
        if (values != null) {
            write(values);
        }
    }

    public void rollbackBatch() {
        synchronized (lock) {
            // Pending values are discarded; nothing is written or reported.
            batch = null;
        }
    }

    public boolean addListener(MessageCallback listener) {
        // Null and duplicate listeners are refused with false; CopyOnWriteArrayList lets write
        // iterate while listeners are added or removed.
        return listener != null && listeners.addIfAbsent(listener);
    }

    public boolean removeListener(MessageCallback listener) {
        return listeners.remove(listener);
    }

    private void write(Map<K, String> values) {
        Set<K> notify = new HashSet<>();
        synchronized (lock) {
            SharedPreferences.Editor editor = preferences.edit();
            for (Map.Entry<K, String> entry : values.entrySet()) {
                K key = entry.getKey();
                // Read before the editor commits, so old is the stored value or the default.
                String old = getString(key);
                boolean equal = old == null ? entry.getValue() == null : old.equals(entry.getValue());
                // A changed flag is removed only when the strings are equal; on a real change the
                // short-circuit leaves the flag set.
                if (!equal || changed.remove(key)) {
                    notify.add(key);
                }
                editor.putString(String.valueOf(key.getCode()), entry.getValue());
            }
            // commit writes synchronously and returns false on failure; the exception then skips
            // all listener calls.
            if (!editor.commit()) {
                throw new IllegalStateException("settings not written");
            }
        }
        // Listeners run after the commit and outside the lock, so a listener that reads settings
        // sees the committed values.
        for (K key : notify) {
            for (MessageCallback listener : listeners) {
                listener.onSettingChanged(key);
            }
        }
    }

    /** Turns a value into its stored string and back. */
    public static final class Serializer {
        private final Gson gson = new Gson();

        public String serialize(Object value, Type type) {
            if (value == null) {
                return null;
            } else if (value instanceof Date) {
                // Dates use the shared pattern, with milliseconds and the zone offset, not Gson's
                // form.
                return DATE_FORMAT.get().format((Date) value);
            } else if (value instanceof Enum) {
                // Enums are stored by ordinal, so reordering or inserting constants changes what
                // stored values mean.
                return String.valueOf(((Enum<?>) value).ordinal());
            } else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                // Plain values are stored as their String.valueOf text, which getNumber and
                // getBoolean parse back.
                return String.valueOf(value);
            }
            // Anything else becomes JSON; a null type falls back to the value's runtime class.
            return gson.toJson(value, type == null ? value.getClass() : type);
        }

        public Object deserialize(String value, Type type) {
            if (value == null) {
                return null;
            } else if (type == Date.class) {
                try {
                    return DATE_FORMAT.get().parse(value);
                } catch (ParseException e) {
                    return null;
                }
            } else if (type == String.class) {
                return value;
            } else if (type instanceof Class && ((Class<?>) type).isEnum()) {
                // The stored ordinal indexes the constants; a non-numeric string or an ordinal out
                // of range throws.
                return ((Class<?>) type).getEnumConstants()[Integer.parseInt(value)];
            }
            // Everything else, Boolean and number types included, is parsed by Gson from the
            // stored text.
            return gson.fromJson(value, type);
        }
    }

    /** Writes all the values at once (or into the open batch); listeners hear of each key that changed. */
    public void putAll(Map<K, Object> values) {
        // Values are serialized before the lock is taken, in the caller's iteration order.
        Map<K, String> strings = new LinkedHashMap<>();
        for (Map.Entry<K, Object> entry : values.entrySet()) {
            strings.put(entry.getKey(), serializer.serialize(entry.getValue(), null));
        }
        synchronized (lock) {
            if (batch != null) {
                // Into an open batch, where they wait for commitBatch like single sets.
                batch.putAll(strings);
                return;
            }
        }
        write(strings);
    }

    /**
     * Removes every stored value (and drops an open batch), so that each key reads its default
     * again. Listeners are not told.
     */
    public void reset() {
        synchronized (lock) {
            batch = null;
            changed.clear();
            // clear removes every stored value at once, so each key reads its default; a failed
            // commit throws after the batch and flags are already dropped.
            if (!preferences.edit().clear().commit()) {
                throw new IllegalStateException("settings not written");
            }
        }
    }

    /**
     * Whether the user may change the setting from the app. A setting managed from outside the
     * app would be locked here (the screens then show "managed_setting"); this build manages no
     * setting from outside, so every key can be set.
     */
    public boolean canSet(K key) {
        return true;
    }
}

package app.scan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

/**
 * Helper for accessing {@link ColorStateList} in themed contexts.
 *
 * <p>On API 23+, delegates directly to {@link Context#getColorStateList(int)}.
 * On earlier APIs, inflates the list from XML and caches it per context,
 * falling back to {@link LegacyColorLoader} when inflation yields nothing.</p>
 */
@SuppressLint("RestrictedAPI")
public final class ResourceColors {
    /**
     * Keyed weakly by Context, so a context's entries disappear once the context is collected. All
     * access goes through cacheLock.
     */
    private static final WeakHashMap<Context, SparseArray<ColorCacheEntry>> colorCache = new WeakHashMap<>(0);
    private static final Object cacheLock = new Object();
    /**
     * One TypedValue per thread avoids an allocation on every lookup without needing any locking.
     */
    private static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();

    /**
     * Returns a {@link ColorStateList} for the given resource ID.
     *
     * @param context the themed context
     * @param resId   color resource ID
     * @return the resolved color state list
     */
    public static ColorStateList getColorStateList(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(resId);
        }
        // Pre-23 order is cache first, then XML inflation, then LegacyColorLoader. Only XML
        // results are cached.
        ColorStateList result = getCachedColorStateList(context, resId);
        if (result != null) {
            return result;
        }
        ColorStateList parsed = loadFromXml(context, resId);
        if (parsed != null) {
            cacheColorStateList(context, resId, parsed);
            return parsed;
        }
        result = LegacyColorLoader.getColorStateList(context, resId);
        return result;
    }

    /**
     * Returns a {@link Drawable} for the given resource ID.
     *
     * @param context the themed context
     * @param resId   resource ID of a drawable
     * @return the resolved drawable
     */
    public static Drawable getDrawable(Context context, int resId) {
        return DrawableManager.getInstance().getDrawable(context, resId);
    }

    /**
     * Inflates a {@link ColorStateList} from XML. Returns {@code null} for
     * plain colour values and when parsing fails.
     */
    private static ColorStateList loadFromXml(Context context, int resId) {
        // A plain colour value is not a selector XML, so it is left to the fallback loader.
        if (isColorResource(context, resId)) {
            return null;
        }
        Resources res = context.getResources();
        XmlResourceParser parser = res.getXml(resId);
        try {
            return ColorStateListInflaterCompat.createFromXml(res, parser, context.getTheme());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Looks up a previously-cached {@link ColorStateList} for the given
     * resource. Returns {@code null} when the cache is empty for this
     * resource or the configuration has changed.
     */
    private static ColorStateList getCachedColorStateList(Context context, int resId) {
        synchronized (cacheLock) {
            SparseArray<ColorCacheEntry> entries = colorCache.get(context);
            if (entries != null && entries.size() > 0) {
                ColorCacheEntry entry = entries.get(resId);
                if (entry != null) {
                    // A stale entry (for example after a rotation or locale change) is removed, so
                    // the list gets re-inflated against the current configuration.
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        return entry.colors;
                    }
                    entries.remove(resId);
                }
            }
            return null;
        }
    }

    /** Stores a resolved {@link ColorStateList} in the per-context cache. */
    private static void cacheColorStateList(Context context, int resId, ColorStateList colors) {
        synchronized (cacheLock) {
            SparseArray<ColorCacheEntry> entries = colorCache.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                colorCache.put(context, entries);
            }
            // append() assumes increasing keys, but still works with any key order at a little
            // extra cost.
            entries.append(resId, new ColorCacheEntry(colors, context.getResources().getConfiguration()));
        }
    }

    /** Returns the thread-local {@link TypedValue} container. */
    private static TypedValue getTypedValue() {
        TypedValue tv = typedValueCache.get();
        if (tv == null) {
            tv = new TypedValue();
            typedValueCache.set(tv);
        }
        return tv;
    }

    /** Resolves the resource to a typed value and checks if it is a raw colour. */
    private static boolean isColorResource(Context context, int resId) {
        Resources res = context.getResources();
        TypedValue tv = getTypedValue();
        // The final true resolves references, so a colour alias is recognised as a colour.
        res.getValue(resId, tv, true);
        return tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    /**
     * Entry in the per-context colour cache, pairing a
     * {@link ColorStateList} with the {@link Configuration} it was
     * resolved against.
     */
    static class ColorCacheEntry {
        final ColorStateList colors;
        final Configuration configuration;

        ColorCacheEntry(ColorStateList colors, Configuration configuration) {
            this.colors = colors;
            this.configuration = configuration;
        }
    }
}

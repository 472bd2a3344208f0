/*
 * A stateless singleton that forwards drawable lookups to ContextCompat. The drawable follows the
 * theme of the context passed in, and the shared instance holds no context of its own.
 */
package app.scan;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Loads drawables for themed contexts; one shared instance serves the whole app.
 */
public final class DrawableManager {
    private static final DrawableManager INSTANCE = new DrawableManager();

    private DrawableManager() {
    }

    public static DrawableManager getInstance() {
        return INSTANCE;
    }

    /**
     * The drawable for resId, resolved against the theme of context.
     */
    public Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }
}

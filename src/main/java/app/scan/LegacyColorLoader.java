/*
 * Thin static wrappers over ContextCompat that load a drawable or a color state list from a
 * resource id and start a service, leaving the API-level choice to the androidx call.
 */
package app.scan;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Resource and service helpers that pick the right platform call for the running API level.
 */
public final class LegacyColorLoader {

    private LegacyColorLoader() {
    }

    /**
     * The drawable for resId in the theme of context; null when the resource cannot be loaded.
     */
    public static Drawable loadDrawable(Context context, int resId) {
        // ContextCompat picks the themed getDrawable on newer API levels and the older Resources
        // call below them.
        return ContextCompat.getDrawable(context, resId);
    }

    /**
     * The color state list for resId, read through the resources of context.
     */
    public static ColorStateList getColorStateList(Context context, int resId) {
        return ContextCompat.getColorStateList(context, resId);
    }

    /**
     * Starts a service. From API 26 a background caller may only start foreground services, so
     * the service must then call startForeground soon after it starts.
     */
    public static void start(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }
}

/*
 * An enum singleton that caches one Wrapper and rebuilds it whenever a different application
 * context is asked for. wrapperFor is synchronized, so callers on several threads share the same
 * wrapper.
 */
package app.scan;

import android.content.Context;

/**
 * Hands out one wrapper of the application context per process, for package-manager lookups.
 */
public enum ServiceLocator {
    INSTANCE;

    private Wrapper wrapper;

    public synchronized Wrapper wrapperFor(Context context) {
        // Falls back to the given context when it has no application context.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The contexts are compared by reference, so only a different context object replaces the
        // cached wrapper.
        if (wrapper == null || wrapper.context != appContext) {
            wrapper = new Wrapper(appContext);
        }
        return wrapper;
    }

    /** The wrapped context. */
    public static final class Wrapper {
        public final Context context;

        Wrapper(Context context) {
            this.context = context;
        }
    }
}

package androidx.recyclerview;

/**
 * The app's own classes that its code names inside androidx.recyclerview.R; the build merges them
 * into the R that aapt makes for this package.
 */
public final class R {
    /**
     * The monitor of UpdateManagerHelper, with the flag that a key-accept request is running (a
     * stop request then leaves the worker running).
     */
    public static final class aux {
        public boolean requestRunning;
    }
}

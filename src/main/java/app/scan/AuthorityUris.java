/*
 * Builds the content URIs of the scan engine's three tables from the app's package name. Each
 * getter parses a new Uri on every call, and all three share the same authority and differ only in
 * the last path segment.
 */
package app.scan;

import android.content.Context;
import android.net.Uri;

/**
 * Content URIs of the scan engine's store, served by the engine's ScanContentProvider under the
 * authority "&lt;package&gt;.ScanContentProvider" (the one InfectionCounter and the infection list
 * read "infections" from).
 */
public final class AuthorityUris {
    /**
     * The private constructor means the class is never instantiated; only its static getters are
     * used.
     */
    private AuthorityUris() {
    }

    /** The scan jobs (table t1): notified on every change of a job. */
    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".ScanContentProvider/jobs");
    }

    /** The infections (table t2): notified on every change of an infection. */
    public static Uri getInfectionUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".ScanContentProvider/infections");
    }

    /** The installed apps (table t3): notified on every change of an app row. */
    public static Uri getPackageUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".ScanContentProvider/packages");
    }
}

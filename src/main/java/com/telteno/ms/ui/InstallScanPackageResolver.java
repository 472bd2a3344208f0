/*
 * Looks up the package of one install scan job in the scan content provider and hands the result
 * to a Listener on the main thread. The lookup runs on whichever thread calls run, and the
 * provider query and package parsing are blocking calls. It tries three sources in order: the
 * package name stored with the job, the package inside the scanned file, and the scanned item as
 * an installed package name. If all of these fail, or the query throws, the listener gets null.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.telteno.ms.engine.MobileSecurityApplication;

import app.scan.AuthorityUris;

/**
 * Finds the package that an install scan job was about, from the job's row in the scan job table
 * of the scan content provider: the package name the service stored with the job, or else the
 * package of the scanned APK file. The result goes to the listener on the main thread; null when
 * the job or its package cannot be found.
 */
public class InstallScanPackageResolver implements Runnable {

    /**
     * Receives the package name of the job.
     */
    public interface Listener {
        void onPackageResolved(String packageName);
    }

    /** Job table columns: package name of an app job, scanned path or name. */
    private static final String[] JOB_PROJECTION = {"c9", "c3"};

    private final Listener listener;
    /**
     * Matched against the _id column of the job table.
     */
    private final long jobId;

    public InstallScanPackageResolver(Listener listener, long jobId) {
        this.listener = listener;
        this.jobId = jobId;
    }

    @Override
    public void run() {
        // The application context is used, so the lookup does not hold any activity.
        final String packageName = resolve(MobileSecurityApplication.getAppContext());
        // A call that is already on the main thread reports at once, and any other thread posts
        // the report to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onPackageResolved(packageName);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onPackageResolved(packageName);
                }
            });
        }
    }

    private String resolve(Context context) {
        String storedPackage = null;
        String scannedItem = null;
        Cursor cursor = null;
        try {
            // The job id is passed as a selection argument and not placed in the selection text.
            cursor = context.getContentResolver().query(AuthorityUris.getContentUri(context), JOB_PROJECTION,
                    "_id = ?", new String[]{Long.toString(jobId)}, null);
            // At most one row is read, the first one; when no row matches, both values stay null
            // and the result is null.
            if (cursor != null && cursor.moveToFirst()) {
                storedPackage = cursor.getString(0);
                scannedItem = cursor.getString(1);
            }
        } catch (RuntimeException e) {
            // A missing or refusing provider leaves the job unknown.
            return null;
        } finally {
            if (cursor != null) {
                // The cursor is closed on every path, including the early return from the catch.
                cursor.close();
            }
        }

        // A stored package name wins; for example, a row holding a package name and a file path
        // returns the package name without touching the file.
        if (!TextUtils.isEmpty(storedPackage)) {
            return storedPackage;
        }
        // Without a stored package or a scanned item there is nothing left to check.
        if (TextUtils.isEmpty(scannedItem)) {
            return null;
        }
        final PackageManager packageManager = context.getPackageManager();
        // The scanned item is the APK file of the installed app.
        final PackageInfo archive = packageManager.getPackageArchiveInfo(scannedItem, 0);
        if (archive != null) {
            return archive.packageName;
        }
        // Otherwise the item may already be a package name.
        try {
            packageManager.getPackageInfo(scannedItem, 0);
            return scannedItem;
        } catch (PackageManager.NameNotFoundException e) {
            // A name that is neither an archive nor an installed package resolves to null.
            return null;
        }
    }
}

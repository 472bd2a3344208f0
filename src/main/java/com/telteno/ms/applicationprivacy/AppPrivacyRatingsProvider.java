/*
 * Builds the ratings table fresh on every query instead of storing it. It lists launcher
 * activities, keeps one row per package and loads each package's requested permissions. It then
 * hands them to rate, which counts the dangerous ones. Nothing is cached, so one query costs one
 * PackageManager lookup per app plus one per requested permission; the write methods all throw.
 */
package com.telteno.ms.applicationprivacy;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

/**
 * The app privacy ratings provider (AppPrivacyContentProviderContract.Ratings): one row per app
 * the launcher shows, rated by the dangerous permissions it asks for: none is low risk (1), one
 * or two medium (2), three or more high (3). Read only.
 */
public class AppPrivacyRatingsProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor ratings = new MatrixCursor(AppPrivacyContentProviderContract.Ratings.PROJECTION);
        PackageManager pm = getContext().getPackageManager();
        Set<String> listed = new HashSet<>();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo app : pm.queryIntentActivities(launcher, 0)) {
            String packageName = app.activityInfo.packageName;
            // A package with several launcher activities appears once, with the label of the first
            // activity returned.
            if (!listed.add(packageName)) {
                continue;
            }
            try {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                // The id is the number of packages seen so far, so ids rise from 1. A package that
                // vanished leaves its number unused: if the second of three was removed, the ids
                // are 1 and 3.
                ratings.addRow(new Object[] {listed.size(), packageName, String.valueOf(app.loadLabel(pm)), rate(pm, info)});
            } catch (PackageManager.NameNotFoundException e) {
                // removed while the list was read
            }
        }
        // Lets a reader's cursor react when a change on the queried URI is announced through the
        // content resolver.
        ratings.setNotificationUri(getContext().getContentResolver(), uri);
        return ratings;
    }

    private static int rate(PackageManager pm, PackageInfo info) {
        int dangerous = 0;
        // A package that asks for no permissions has a null array and so rates low.
        for (String permission : info.requestedPermissions == null ? new String[0] : info.requestedPermissions) {
            try {
                // Masking with PROTECTION_MASK_BASE drops the extra flag bits, so a dangerous
                // permission that also carries flags still counts.
                if ((pm.getPermissionInfo(permission, 0).protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                    dangerous++;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // a permission no installed package defines grants nothing
            }
        }
        // For example, 0 dangerous permissions give 1, 2 give 2, and 3 or 7 give 3.
        return dangerous == 0 ? 1 : dangerous < 3 ? 2 : 3;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The ratings are read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The ratings are read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The ratings are read only");
    }
}

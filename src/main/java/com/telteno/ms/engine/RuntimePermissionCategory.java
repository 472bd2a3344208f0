/*
 * Each category lists permission entries. Every query first filters them to those the running API
 * level has and the app's manifest requests, then asks ContextCompat which of them are still not
 * granted. getMissingPermissions gives the strings to pass to a permission request,
 * getPermissionGroups folds the missing ones into one row per group, and getGroupDescription
 * builds each row's text. Nothing is cached: the manifest and the grant state are read again on
 * every call, so the results follow the grants as they change.
 */
package com.telteno.ms.engine;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sets of runtime permissions that the app asks for together, each with the permission group it
 * belongs to. Only permissions that exist on the running Android version and that the app's
 * manifest requests take part; the others could never be granted. RuntimePermissionsActivity
 * shows and requests one category, chosen by its ordinal.
 */
public enum RuntimePermissionCategory {

    /** Asked for after the EULA: location for the Finder, and notifications from API 33. */
    STARTUP(
            new Entry(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission_group.LOCATION, 23),
            new Entry(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission_group.LOCATION, 23),
            new Entry(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission_group.NOTIFICATIONS, 33));

    /**
     * Fixed-size list over the constructor's array, in declaration order. That order sets the
     * order of both the missing permissions and the groups.
     */
    private final List<Entry> entries;

    RuntimePermissionCategory(Entry... entries) {
        this.entries = Arrays.asList(entries);
    }

    /**
     * True when the category has something to ask on this device: runtime permissions exist
     * (API 23) and at least one of its permissions applies.
     */
    public boolean isSupported(Context context) {
        // Example: on API 26, with the manifest asking for both location permissions, STARTUP
        // keeps two entries and is supported. POST_NOTIFICATIONS drops out because its minSdk is
        // 33.
        return Build.VERSION.SDK_INT >= 23 && !getApplicableEntries(context).isEmpty();
    }

    public boolean hasMissingPermissions(Context context) {
        // Builds the whole missing array only to test it for emptiness. It is true as soon as one
        // applicable permission is denied.
        return getMissingPermissions(context).length > 0;
    }

    /**
     * True when every group but location is granted and location is still missing: the screen
     * then offers location through its own settings switch. With nothing missing this is false,
     * and the screen finishes.
     */
    public boolean isAllGranted(Context context) {
        Map<String, PermissionGroupInfo> groups = getPermissionGroups(context);
        // Example: with fine location missing and notifications granted, the map holds only
        // LOCATION, so this is true. With notifications also missing the map holds two groups, so
        // it is false.
        return groups.size() == 1 && groups.containsKey(Manifest.permission_group.LOCATION);
    }

    /** The applicable permissions of the category that are not granted, in declaration order. */
    public String[] getMissingPermissions(Context context) {
        List<String> missing = new ArrayList<>();
        for (Entry entry : getApplicableEntries(context)) {
            // Each entry is checked on its own. With fine location denied and coarse location
            // granted, only fine location is listed.
            if (ContextCompat.checkSelfPermission(context, entry.permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(entry.permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    /**
     * The permission groups that still hold a missing permission, keyed by group name, in
     * declaration order. An empty map means nothing is left to ask.
     */
    public Map<String, PermissionGroupInfo> getPermissionGroups(Context context) {
        Map<String, PermissionGroupInfo> groups = new LinkedHashMap<>();
        PackageManager packageManager = context.getPackageManager();
        for (Entry entry : getApplicableEntries(context)) {
            // The containsKey test comes first, so a group already in the map skips both the grant
            // check and loadGroupInfo. A group enters once, at its first denied permission, and
            // keeps that position.
            if (!groups.containsKey(entry.group)
                    && ContextCompat.checkSelfPermission(context, entry.permission) != PackageManager.PERMISSION_GRANTED) {
                groups.put(entry.group, loadGroupInfo(packageManager, entry.group));
            }
        }
        return groups;
    }

    /**
     * The text of one group row: the group's name as the system shows it, and, while the group is
     * still to be allowed, the system's description of what it gives access to.
     */
    public static CharSequence getGroupDescription(Context context, String groupName, boolean allAllowed) {
        PackageManager packageManager = context.getPackageManager();
        PermissionGroupInfo info = loadGroupInfo(packageManager, groupName);
        CharSequence label = info.loadLabel(packageManager);
        if (allAllowed) {
            return label;
        }
        CharSequence description = info.loadDescription(packageManager);
        if (TextUtils.isEmpty(description)) {
            return label;
        }
        // Label and description go on separate lines; TextUtils.concat keeps any styling of the
        // two parts.
        return TextUtils.concat(label, "\n", description);
    }

    private List<Entry> getApplicableEntries(Context context) {
        List<String> requested = getRequestedPermissions(context);
        List<Entry> applicable = new ArrayList<>();
        for (Entry entry : entries) {
            // Both tests must pass. An entry newer than the running API level, or one absent from
            // the manifest, could never be granted, so it is never counted as missing.
            if (Build.VERSION.SDK_INT >= entry.minSdk && requested.contains(entry.permission)) {
                applicable.add(entry);
            }
        }
        return applicable;
    }

    private static List<String> getRequestedPermissions(Context context) {
        try {
            // The GET_PERMISSIONS flag is what makes requestedPermissions filled in; a package
            // that requests nothing leaves it null.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null) {
                return Arrays.asList(packageInfo.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed; nothing is requested otherwise.
        }
        // An empty list makes every entry inapplicable, so the category then reports itself as
        // unsupported.
        return new ArrayList<>();
    }

    /**
     * The system's record of a permission group. For a group the system does not know, a record
     * with the group's short name and a generic icon stands in, so a row can still be drawn.
     */
    private static PermissionGroupInfo loadGroupInfo(PackageManager packageManager, String groupName) {
        try {
            return packageManager.getPermissionGroupInfo(groupName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            PermissionGroupInfo info = new PermissionGroupInfo();
            info.name = groupName;
            info.packageName = "android";
            info.icon = android.R.drawable.ic_dialog_info;
            // Example: android.permission-group.LOCATION becomes LOCATION. A name with no dot
            // stays whole, because lastIndexOf gives -1 and substring then starts at 0.
            info.nonLocalizedLabel = groupName.substring(groupName.lastIndexOf('.') + 1);
            return info;
        }
    }

    /** One permission of a category, with its group and the first API level that has it. */
    private static final class Entry {
        final String permission;
        final String group;
        final int minSdk;

        Entry(String permission, String group, int minSdk) {
            this.permission = permission;
            this.group = group;
            this.minSdk = minSdk;
        }
    }
}

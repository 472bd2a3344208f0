/*
 * Checks that the privacy rating screen sorts launchable installed apps into risk groups by the
 * dangerous permissions they request, and that tapping an app opens its details. Setup registers
 * three permissions as dangerous with the shadow package manager. The install helper adds a
 * package with the given requested permissions and a launcher activity, so the screen counts it as
 * a launchable app. Group contents are read back from the screen's adapter, one cursor per child,
 * by the package name column. A child click is then traced to the details screen's intent and its
 * extras.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.telteno.ms.AppState;
import com.telteno.ms.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPrivacyRatingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        AppState.restartScreens();
        // Only these three permissions are dangerous; INTERNET, requested below, is never
        // registered, so it adds no risk.
        for (String permission : new String[] {"android.permission.CAMERA", "android.permission.READ_CONTACTS", "android.permission.ACCESS_FINE_LOCATION"}) {
            PermissionInfo info = new PermissionInfo();
            info.name = permission;
            info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            shadowOf(context.getPackageManager()).addPermissionInfo(info);
        }
    }

    /**
     * Each app gets a main activity named "<package>.Main" with a MAIN and LAUNCHER filter, so it
     * shows up as launchable.
     */
    private void install(String packageName, String... permissions) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.requestedPermissions = permissions;
        app.applicationInfo = new android.content.pm.ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(app);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void appsAreGroupedByTheirDangerousPermissionsAndOpenTheirDetails() {
        // Tracker requests all three dangerous permissions and lands in group 0, camera requests
        // one and lands in group 1, and notes requests none and lands in group 2.
        install("org.example.tracker", "android.permission.CAMERA", "android.permission.READ_CONTACTS", "android.permission.ACCESS_FINE_LOCATION");
        install("org.example.camera", "android.permission.CAMERA", "android.permission.INTERNET");
        install("org.example.notes");
        AppPrivacyRatingActivity screen = Robolectric.buildActivity(AppPrivacyRatingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // high, medium and low risk, in that order
        assertTrue(group(screen, 0).contains("org.example.tracker"));
        assertTrue(group(screen, 1).contains("org.example.camera"));
        assertTrue(group(screen, 2).contains("org.example.notes"));

        ExpandableListView list = screen.findViewById(R.id.appPrivacyList);
        // Children of a collapsed group have no position in the flat list, so group 1 is expanded
        // before its child is located.
        list.expandGroup(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Packs group 1 with the camera app's child index, converts that to a flat list position
        // and clicks that row.
        shadowOf(list).performItemClick(list.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(1, group(screen, 1).indexOf("org.example.camera"))));
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppPrivacyDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("org.example.camera", details.getStringExtra("extra_details_package_name"));
        // The medium group's rating arrives as 2; the default of 0 would show that the extra was
        // missing.
        assertEquals(2, details.getIntExtra("extra_details_application_rating", 0));
    }

    /**
     * Walks every child of the given group; each child is a cursor positioned on one app, from
     * which the package name column is read.
     */
    private static java.util.List<String> group(AppPrivacyRatingActivity screen, int group) {
        java.util.List<String> packages = new java.util.ArrayList<>();
        for (int child = 0; child < screen.adapter.getChildrenCount(group); child++) {
            Cursor apps = screen.adapter.getChild(group, child);
            packages.add(apps.getString(apps.getColumnIndex("column_package_name")));
        }
        return packages;
    }
}

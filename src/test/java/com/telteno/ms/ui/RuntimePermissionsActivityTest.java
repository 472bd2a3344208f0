/*
 * Tests the runtime-permission screen opened with the STARTUP category. The screen lists each
 * permission group still missing, requests all of them once the user continues, and finishes with
 * a result code that tells how the request ended. openAndContinue opens the screen and taps the
 * action button. answer replays the system's reply by granting permissions on the shadow
 * application and then calling onRequestPermissionsResult.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.telteno.ms.AppState;
import com.telteno.ms.R;
import com.telteno.ms.engine.RuntimePermissionCategory;
import com.telteno.ms.settings.ApplicationSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RuntimePermissionsActivityTest {

    @Before
    public void restart() {
        AppState.restart();
        AppState.markInstallationChecked();
    }

    /** Opens the screen as the EULA does, shows its summary and lets the user go on to the request. */
    private RuntimePermissionsActivity openAndContinue(int rows) {
        Intent request = new Intent(RuntimeEnvironment.getApplication(), RuntimePermissionsActivity.class)
                .putExtra("permission_query_category", RuntimePermissionCategory.STARTUP.ordinal());
        RuntimePermissionsActivity screen = Robolectric.buildActivity(RuntimePermissionsActivity.class, request).setup().get();
        // The rows are counted before the tap because the list shows the groups missing when the
        // screen opened. With nothing granted there are two rows; with notifications already
        // granted there is one.
        assertEquals(rows, ((LinearLayout) screen.findViewById(R.id.allowed_permission_group_list)).getChildCount());
        screen.findViewById(R.id.post_request_action_button).performClick();
        return screen;
    }

    private static void answer(RuntimePermissionsActivity screen, String... granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(screen.getApplication()).grantPermissions(granted);
        // The results array holds only zeros, which equals PackageManager.PERMISSION_GRANTED for
        // every entry. The second test still sees location as denied, so the screen reads the real
        // grant state rather than this array.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
    }

    @Test
    public void eachMissingGroupIsListedAndRequestedAndTheGrantIsReported() {
        RuntimePermissionsActivity screen = openAndContinue(2);
        // Both location permissions and the notification permission are requested in one call, in
        // this order.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        answer(screen, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void locationLeftOpenCanBeSkippedWithItsSwitch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        RuntimePermissionsActivity screen = openAndContinue(1);
        // Answering with nothing granted leaves location denied, and the screen then shows the
        // location switch, checked.
        answer(screen);

        Switch location = screen.findViewById(R.id.location_settings_switch);
        assertTrue(location.isShown() && location.isChecked());
        // With the switch turned off, a second tap on the action button stores
        // LOCATION_PERMISSION_SKIPPED and finishes with result code 2 instead of RESULT_OK.
        location.setChecked(false);
        screen.findViewById(R.id.post_request_action_button).performClick();

        assertTrue(ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.LOCATION_PERMISSION_SKIPPED));
        assertTrue(screen.isFinishing());
        assertEquals(2, shadowOf(screen).getResultCode());
    }
}

/*
 * Tests the settings screens with a trial licence that is stored before each test and cleared
 * after it. The tests cover the antivirus data-usage spinner, uninstalling when parental control
 * guards the app with a security code, the reduced settings screen of a child profile, and the
 * protection statistics dialog. Clicks and selections queue work on the main looper, so steps call
 * idle before asserting. The statistics test instead polls with AppState.waitFor until the
 * dialog's text appears.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import android.widget.Spinner;

import com.telteno.ms.AppState;
import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
/** The settings and statistics screens, with a trial licence. */
public class SettingsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        AppState.restartScreens();
        // The trial ends 30 days from now: 30 × 24 × 3600 × 1000 = 2,592,000,000 ms. The 30L makes
        // the product a long; as an int it would overflow past 2,147,483,647.
        AppState.storeLicence(com.telteno.ms.settings.ServiceState.Trial, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
    }

    @After
    public void stop() {
        AppState.clearLicence();
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as spinner callbacks and fragment
        // transactions, so their effects can be asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int dataUsage() {
        return ApplicationSettings.getInstance().getInt(ApplicationSettings.Key.AV_DATA_USAGE);
    }

    @Test
    public void wifiOnlyDataUsageWaitsForItsConfirmationAndTheOthersAreKeptAtOnce() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Spinner usage = settings.findViewById(R.id.settings_antivirus_data_usage);
        // Selection 0 is stored at once. Selection 1 opens the wifi-only dialog and leaves the
        // stored value at 0 until the dialog's confirm button is tapped, after which it reads 1.
        // Selection 2 is stored at once again.
        usage.setSelection(0);
        idle();
        assertEquals(0, dataUsage());
        usage.setSelection(1);
        idle();
        // not kept before the dialog's confirmation
        assertEquals(0, dataUsage());
        settings.getSupportFragmentManager().findFragmentByTag("settings.wifi_only").requireView()
                .findViewById(R.id.settingsWifionly_confirmButton).performClick();
        idle();
        assertEquals(1, dataUsage());
        usage.setSelection(2);
        idle();
        assertEquals(2, dataUsage());
    }

    @Test
    public void underParentalControlUninstallTakesTheSecurityCode() {
        // The test makes the app an active device admin, sets the master password to 2468 and
        // turns parental control on. The reset item is then expected to ask for the security code.
        shadowOf((android.app.admin.DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(
                new android.content.ComponentName(context, com.telteno.antitheft.receiver.OnDeviceAdminActionReceiver.class));
        com.telteno.ms.settings.FSMSPasswordUtility.setMasterPassword("2468", null);
        com.telteno.parentalcontrol.ParentalControlSettings.getInstance().setParentalControlEnabled(true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_reset_app_item).performClick();
        idle();
        // Entering the same 2468 in the dialog found by this tag lets the uninstall go on. The
        // next started intent is ACTION_DELETE on the app's own package.
        android.view.View code = settings.getSupportFragmentManager().findFragmentByTag("kjhrf9yf").requireView();
        ((android.widget.EditText) code.findViewById(R.id.et_security_code)).setText("2468");
        code.findViewById(R.id.btn_ok).performClick();
        idle();
        Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(uninstall);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.telteno.ms", uninstall.getDataString());
    }

    @Test
    public void aChildsSettingsOnlyOfferToSwitchUser() {
        // With a signed-in child profile, openSettings starts SettingsActivityChild. Its
        // switch-user item starts SafeLoginActivity with STATE_SWITCH_USER as the login-state
        // extra.
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, true);
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD, true);
        // the menu opens the settings from the main screen
        android.app.Activity menu = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        UiHelper.openSettings(menu, false);
        Intent opened = shadowOf(menu).getNextStartedActivity();
        assertEquals(SettingsActivityChild.class.getName(), opened.getComponent().getClassName());
        SettingsActivityChild settings = Robolectric.buildActivity(SettingsActivityChild.class, opened).setup().get();
        settings.findViewById(R.id.switch_user_account).performClick();
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.telteno.ms.ui.safelogin.SafeLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(com.telteno.ms.ui.safelogin.SafeLoginCommon.SafeLoginState.STATE_SWITCH_USER,
                login.getSerializableExtra(app.scan.SafeLoginLauncher.EXTRA_LOGIN_STATE));
    }

    @Test
    public void theStatisticsShowWhatTheScanAndBrowsingPartsCounted() throws Exception {
        // as the scan and browsing parts report them: two scans, a threat, a blocked page
        TrackingHelper tracking = TrackingHelper.getInstance();
        tracking.trackEvent(8);
        tracking.trackEvent(8);
        tracking.trackEvent(13);
        tracking.trackEvent(11);
        UiHelper.openProtectionStatistics();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ProtectionStatisticsActivity screen = Robolectric.buildActivity(ProtectionStatisticsActivity.class, opened).setup().get();
        // The browsing count is polled because the dialog's text is filled after the screen opens.
        // Once it starts with "1 ", the two antivirus texts are checked without waiting.
        AppState.waitFor(() -> text(screen, R.id.browsing_count_text).startsWith("1 "));
        assertEquals("1 threats found", text(screen, R.id.antivirus_count_text));
        assertEquals("2 scans run", text(screen, R.id.antivirus_subcount_text));
    }

    /**
     * Returns an empty string while the statistics dialog, its view or the requested text view is
     * still absent. This lets a polling condition keep running until the text appears, instead of
     * failing.
     */
    static String text(ProtectionStatisticsActivity screen, int id) {
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("protection_statistic_dialog");
        View view = dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }
}

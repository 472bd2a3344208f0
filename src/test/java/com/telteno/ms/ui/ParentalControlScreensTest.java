/*
 * Robolectric tests that work the parental control screens through their views and dialogs. They
 * cover turning the feature on from its switch, the setup wizard paths, the compliance step that
 * disables a root app, blocking apps from the app list, the daily limit slider, web categories,
 * and code checks for blocked apps and extra time. Before each test, start restarts screen state,
 * marks the licence agreement accepted and stores a 30-day trial licence; after each test the
 * licence is cleared. The helpers click a view and then drain the main looper, so dialogs and
 * fragments that the click posts exist before the next lookup. enterCode finds a code dialog by
 * its fragment tag, fills it and presses OK.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentManager;

import com.telteno.ms.AppState;
import com.telteno.ms.R;
import com.telteno.ms.accessibility.FsAccessibilityService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.ServiceState;
import com.telteno.parentalcontrol.ParentalControlSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import app.scan.AppControlDatabase;
import app.scan.ProtectionFeature;
import app.scan.ProtectionManager;
import app.scan.TimeLimitSchedule;

@RunWith(RobolectricTestRunner.class)
public class ParentalControlScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        AppState.restartScreens();
        // Marked accepted before any screen is built in the test.
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED, true);
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
    }

    @After
    public void clearLicence() {
        AppState.clearLicence();
    }

    /**
     * Runs every task queued on the main looper; the other helpers call it after clicks and
     * launches.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles after the click because dialogs and results from click handlers are posted, not shown
     * at once.
     */
    private static void tap(View parent, int id) {
        parent.findViewById(id).performClick();
        idle();
    }

    /**
     * The tag must match the one the screen uses for its code dialog; requireView throws if that
     * fragment has no view yet.
     */
    private static void enterCode(FragmentManager dialogs, String tag, String code) {
        View dialog = dialogs.findFragmentByTag(tag).requireView();
        ((EditText) dialog.findViewById(R.id.et_security_code)).setText(code);
        tap(dialog, R.id.btn_ok);
    }

    /**
     * Makes the device-admin receiver an active administrator and lists the accessibility service
     * as the only enabled one. The secure setting stores services as flattened component names.
     */
    private void adminAndAccessibilityOn() {
        shadowOf((android.app.admin.DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(
                new ComponentName(context, com.telteno.antitheft.receiver.OnDeviceAdminActionReceiver.class));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(context, FsAccessibilityService.class).flattenToString());
    }

    /** The parental control page, in the main screen's page slot. */
    private ParentalControlFragment parentalControlPage() {
        // Each call builds a new MainActivity, so the page reads the settings current at that
        // moment. commitNow replaces the content slot synchronously.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ParentalControlFragment page = new ParentalControlFragment();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.contentView, page).commitNow();
        idle();
        return page;
    }

    @Test
    public void theSwitchTurnsParentalControlOnBehindTheSecurityCodeOrOpensTheWizardFirst() throws Exception {
        ParentalControlFragment page = parentalControlPage();
        tap(page.requireView(), R.id.switch_parental_control);
        // With no code set yet, the switch opens the setup wizard for a result, with wizard type
        // 1, instead of turning the feature on.
        Intent wizard = shadowOf(page.requireActivity()).getNextStartedActivityForResult().intent;
        assertEquals(AntiTheftSettingUpActivity.class.getName(), wizard.getComponent().getClassName());
        assertEquals(1, wizard.getIntExtra("wizard.extra_type", 0));

        // code, administrator, trusted e-mail and accessibility in place
        FSMSPasswordUtility.setMasterPassword("2468", null);
        adminAndAccessibilityOn();
        ApplicationSettings.getInstance().setString(ApplicationSettings.Key.EMAIL_ADDRESS, "parent@example.com");
        // A fresh page is built after the prerequisites change, rather than reusing the one that
        // started the wizard.
        page = parentalControlPage();
        tap(page.requireView(), R.id.switch_parental_control);
        // The code dialog belongs to the page's child fragment manager, not the activity's.
        enterCode(page.getChildFragmentManager(), "base_feature_view.sec_code_dialog", "2468");
        AppState.waitFor(() -> ParentalControlSettings.getInstance().isParentalControlEnabled());
    }

    @Test
    public void afterTheWizardARootAppOnTheDeviceIsShownAndOpenedDisabled() {
        // A root app is registered with a launcher intent filter so it is found as a launchable
        // app on the device.
        ComponentName magisk = new ComponentName("com.topjohnwu.magisk", "com.topjohnwu.magisk.Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(magisk);
        android.content.IntentFilter launch = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(magisk, launch);
        ParentalControlFragment page = parentalControlPage();
        // the setup wizard ends with the code set
        FSMSPasswordUtility.setMasterPassword("2468", null);
        // Delivers request code 193 with RESULT_OK, as the wizard would on return. The code is set
        // first because the wizard ends with it in place.
        page.onActivityResult(193, android.app.Activity.RESULT_OK, null);
        idle();
        Intent compliance = shadowOf(page.requireActivity()).getNextStartedActivityForResult().intent;
        assertEquals(DeviceComplianceActivity.class.getName(), compliance.getComponent().getClassName());

        DeviceComplianceActivity screen = Robolectric.buildActivity(DeviceComplianceActivity.class, compliance).setup().get();
        idle();
        // The positive button must both disable the root app's component and start that
        // component's activity, as the two asserts check.
        tap(screen.getSupportFragmentManager().findFragmentByTag("98ffnf3097 n").requireView(), R.id.device_compliance_dialog_button_positive);
        assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager().getComponentEnabledSetting(magisk));
        assertEquals(magisk, shadowOf(screen).getNextStartedActivityForResult().intent.getComponent());
    }

    @Test
    public void theAppListBlocksATappedAppAndTheAlwaysAllowedListShowsItsApps() throws Exception {
        android.content.pm.PackageInfo game = new android.content.pm.PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new android.content.pm.ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(context.getPackageManager()).installPackage(game);
        ComponentName launcher = new ComponentName(game.packageName, "com.example.game.Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        android.content.IntentFilter launch = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, launch);
        ParentalControlApplicationListActivity list = Robolectric.buildActivity(ParentalControlApplicationListActivity.class).setup().get();
        // Looked up by a raw resource id.
        ListView apps = list.findViewById(2131231325);
        // The looper is idled inside the wait because the list fills through posted work. More
        // than one item is awaited because position 0 is never read as an app row.
        AppState.waitFor(() -> {
            idle();
            return apps.getCount() > 1;
        });
        int row = 0;
        // App rows are read at row + 1, so row counts apps after position 0.
        while (!"Game".equals(((com.telteno.ms.ui.IconCheckBoxListAdapter.ListItem) apps.getItemAtPosition(row + 1)).label)) {
            row++;
        }
        // new apps start blocked; a tap allows the app, another blocks it again
        AppControlDatabase rules = ProtectionManager.getInstance().getSyncManager();
        // The taps toggle from the blocked start: first to AllowAlways, then to BlockAlways, and
        // the third leaves the game AllowAlways. The always-allowed screen below therefore lists
        // exactly one app.
        apps.performItemClick(null, row + 1, row + 1);
        assertEquals(AppControlDatabase.AccessPolicy.AllowAlways, rules.getPolicy("com.example.game", null));
        apps.performItemClick(null, row + 1, row + 1);
        assertEquals(AppControlDatabase.AccessPolicy.BlockAlways, rules.getPolicy("com.example.game", null));
        apps.performItemClick(null, row + 1, row + 1);

        // the family rules page lists the always-allowed apps
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class).putExtra("intent_show_pc", true)).setup().get();
        idle();
        tap(main.getWindow().getDecorView(), R.id.btn_always_allowed_apps);
        Intent allowed = shadowOf(main).getNextStartedActivity();
        // The screen is built from the intent the button started, so it gets whatever extras the
        // button set.
        androidx.recyclerview.widget.RecyclerView shown = Robolectric.buildActivity(com.telteno.ms.ui.familyrules.AlwaysAllowedAppsActivity.class, allowed)
                .setup().get().findViewById(R.id.always_allowed_app_list);
        AppState.waitFor(() -> shown.getAdapter().getItemCount() > 0);
        assertEquals(1, shown.getAdapter().getItemCount());
    }

    @Test
    public void theDailyLimitIsSavedForEveryDayAndResetGoesBackToHalfAnHour() {
        ActivityController<ParentalControlSetDailyLimitActivity> screen = Robolectric.buildActivity(ParentalControlSetDailyLimitActivity.class).setup();
        SeekBar slider = screen.get().findViewById(R.id.add_daily_limit_slider);
        // Slider progress 3 must save a limit of 2 * 3600 * 1000 = 7,200,000 ms for each day value
        // 1 to 7.
        slider.setProgress(3);
        // Limits are read back only after pause, when the screen is expected to have saved them.
        screen.pause();
        AppControlDatabase rules = ProtectionManager.getInstance().getSyncManager();
        for (int day = 1; day <= 7; day++) {
            assertEquals(2 * 3600 * 1000, rules.getSchedule(day).dailyLimit);
        }
        // Resumed before the reset tap, and paused again before the reset value is read.
        screen.resume();
        tap(screen.get().getWindow().getDecorView(), R.id.reset_limit_button);
        screen.pause();
        // Reset must save 1800 * 1000 = 1,800,000 ms, half an hour; day 4 is checked as a sample.
        assertEquals(1800 * 1000, rules.getSchedule(4).dailyLimit);
    }

    @Test
    public void aWebCategoryFlipsWithItsChildren() {
        WebContentCategoryToUiHelper categories = new WebContentCategoryToUiHelper(context);
        IconCheckBoxListAdapter.WebCategoryListItem disturbing = null;
        // Takes the first category that has child categories.
        for (IconCheckBoxListAdapter.WebCategoryListItem item : categories.items) {
            if (!item.children.isEmpty()) {
                disturbing = item;
                break;
            }
        }
        ParentalControlSettings settings = ParentalControlSettings.getInstance();
        // The category starts set, so one click must clear both it and its first child to 0.
        settings.putFlag(disturbing.category.code, true);
        ParentalControlWebCategoriesActivity screen = Robolectric.buildActivity(ParentalControlWebCategoriesActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.web_categories_list);
        // The click position is the category's index in the helper's items, on the premise that
        // the screen lists them in the same order.
        int position = categories.items.indexOf(disturbing);
        list.performItemClick(null, position, position);
        assertEquals(0, settings.getValue(disturbing.category.code));
        assertEquals(0, settings.getValue(disturbing.children.get(0).code));
    }

    /**
     * Collects the action suffixes of password broadcasts; JUnit builds a new instance for each
     * test, so each test starts with an empty list.
     */
    private final List<String> results = new ArrayList<>();

    private ActivityController<PasswordVerificationActivity> verify(Intent request) {
        // Idles after setup so the dialogs the activity posts on start are in place.
        ActivityController<PasswordVerificationActivity> screen = Robolectric.buildActivity(PasswordVerificationActivity.class, request).setup();
        idle();
        return screen;
    }

    @Test
    public void aBlockedAppIsLetThroughWithTheRightCodeAndRefusedAfterThreeWrongOnes() {
        FSMSPasswordUtility.setMasterPassword("2468", null);
        AppControlDatabase rules = ProtectionManager.getInstance().getSyncManager();
        rules.setPolicy("com.example.game", AppControlDatabase.AccessPolicy.BlockAlways);
        // These extras launch the check as a blocked-app check for com.example.game.
        Intent blocked = new Intent(context, PasswordVerificationActivity.class)
                .putExtra("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED", true)
                .putExtra("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME", "com.example.game");
        context.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only the suffix after the common prefix is kept, so results holds success or
                // fail.
                results.add(intent.getAction().replace("telteno.CustomBroadcastIntent.password_verification_", ""));
            }
        }, new android.content.IntentFilter("telteno.CustomBroadcastIntent.password_verification_success") {{
                addAction("telteno.CustomBroadcastIntent.password_verification_fail");
            }}, Context.RECEIVER_NOT_EXPORTED);
        FragmentManager dialogs = verify(blocked).get().getSupportFragmentManager();
        // The blocked-app confirmation comes first; its positive button leads to the code editor
        // dialog.
        tap(dialogs.findFragmentByTag("pwdVerAct.confirm_dialog.app.control").requireView(), R.id.app_activity_blocked_dialog_button_positive);
        enterCode(dialogs, "pwdVerAct.editor_dialog", "2468");
        // One correct code yields exactly one success broadcast and moves the game to AllowAlways.
        assertEquals(List.of("success"), results);
        assertEquals(AppControlDatabase.AccessPolicy.AllowAlways, rules.getPolicy("com.example.game", null));

        results.clear();
        // The policy is blocked again and a new activity is built, so the wrong-code run starts
        // fresh.
        rules.setPolicy("com.example.game", AppControlDatabase.AccessPolicy.BlockAlways);
        dialogs = verify(blocked).get().getSupportFragmentManager();
        tap(dialogs.findFragmentByTag("pwdVerAct.confirm_dialog.app.control").requireView(), R.id.app_activity_blocked_dialog_button_positive);
        for (int attempt = 0; attempt < 3; attempt++) {
            enterCode(dialogs, "pwdVerAct.editor_dialog", "1111");
        }
        // Three wrong codes yield a single fail broadcast, none for the earlier attempts, and the
        // game stays blocked.
        assertEquals(List.of("fail"), results);
        assertEquals(AppControlDatabase.AccessPolicy.BlockAlways, rules.getPolicy("com.example.game", null));
    }

    @Test
    public void extraTimeAskedForWithTheCodeIsWhatIsLeftOfTheDay() throws Exception {
        FSMSPasswordUtility.setMasterPassword("2468", null);
        AppControlDatabase rules = ProtectionManager.getInstance().getSyncManager();
        // A schedule for today's day of week with a limit of 3,600,000 ms, one hour.
        rules.setSchedule(new TimeLimitSchedule(java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK), null, 3600000, true, 0));
        // the day's hour is used up
        rules.setPolicy("com.example.video", AppControlDatabase.AccessPolicy.AllowWithTimeLimits);
        // Usage equal to the limit leaves no time today before the extra time is granted.
        rules.setPackageUsage("com.example.video", 3600000);
        FragmentManager dialogs = verify(new Intent(context, PasswordVerificationActivity.class)
                .putExtra("com.telteno.activitymonitor.extra.EXTRA_ADD_ADHOC_TIME_REQUESTED", true)).get().getSupportFragmentManager();
        enterCode(dialogs, "pwdVerAct.editor_dialog", "2468");
        View picker = dialogs.findFragmentByTag("pwdVerAct.add_more_time").requireView();
        // 30 minutes
        ((android.widget.NumberPicker) picker.findViewById(R.id.add_more_time_picker)).setValue(2);
        tap(picker, R.id.ok_button);
        // With the hour used up, the time left is exactly the granted 30 minutes: 30 * 60000 =
        // 1,800,000 ms.
        assertEquals(30 * 60000, rules.getTimeLeft());
    }

    @Test
    public void aChildDeviceIsTakenThroughTheWizardToParentalControlOn() throws Exception {
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, true);
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD, true);
        // Granting location and notification permissions up front means MainActivity's first
        // started activity is the activation screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult activation = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DigitalParentingActivationActivity.class.getName(), activation.intent.getComponent().getClassName());

        DigitalParentingActivationActivity screen = Robolectric.buildActivity(DigitalParentingActivationActivity.class, activation.intent).setup().get();
        tap(screen.getWindow().getDecorView(), R.id.btn_parental_control_activate);
        ShadowActivity.IntentForResult wizard = shadowOf(screen).getNextStartedActivityForResult();
        // The activate button opens the wizard with type 3, where the switch path used type 1.
        assertEquals(3, wizard.intent.getIntExtra("wizard.extra_type", 0));
        // Parental control stays off until the wizard returns.
        assertFalse(ParentalControlSettings.getInstance().isParentalControlEnabled());
        // what the wizard sets up
        FSMSPasswordUtility.setMasterPassword("2468", null);
        adminAndAccessibilityOn();
        // Returns RESULT_OK to the activation screen with the wizard's intent, after setting up
        // what the wizard would leave behind.
        shadowOf(screen).receiveResult(wizard.intent, android.app.Activity.RESULT_OK, null);
        AppState.waitFor(() -> ParentalControlSettings.getInstance().isParentalControlEnabled());
    }
}

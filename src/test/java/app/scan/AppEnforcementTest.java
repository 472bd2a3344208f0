/*
 * Drives parental control enforcement end to end under Robolectric. Setup turns on everything the
 * monitor needs. startMonitor then builds ActivityControlService from a start intent, hooks a
 * callback to its binder and creates FsAccessibilityService. inFront feeds that service a
 * window-change event for a package and returns the next activity the app started, so null means
 * the app was let through. Time rules are driven by idling the main looper for a given duration,
 * which runs the delayed checks that are due in that time.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.telteno.activitymonitor.ActivityControlService;
import com.telteno.browser.BrowserActivity;
import com.telteno.ms.AppState;
import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.accessibility.FsAccessibilityService;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.PasswordVerificationActivity;
import com.telteno.parentalcontrol.ParentalControlSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppEnforcementTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AppControlDatabase rules;
    private FsAccessibilityService accessibility;
    /**
     * Package names the monitor reports through the binder callback, in order, with one entry per
     * enforcement.
     */
    private final List<String> enforced = new ArrayList<>();

    @Before
    public void parentalControlInForce() {
        // Restart first so that no licence or setting from an earlier test leaks into this one.
        AppState.restart();
        // A trial licence valid for 30 days: 30L * 24 * 3600 * 1000 = 2,592,000,000 ms, which
        // exceeds the int range, hence the long literal.
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        // its setting, the administrator, the security code, app control on
        ParentalControlSettings.getInstance().setParentalControlEnabled(true);
        // Makes the device-admin receiver an active administrator in the shadow policy manager.
        shadowOf((android.app.admin.DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(
                new ComponentName(context, com.telteno.antitheft.receiver.OnDeviceAdminActionReceiver.class));
        FSMSPasswordUtility.setMasterPassword("2468", null);
        rules = ProtectionManager.getInstance().getSyncManager();
        rules.setSetting(SettingKey.APPLICATION_CONTROL_ENABLED, true);
        rules.setPolicy("com.example.game", AppControlDatabase.AccessPolicy.BlockAlways);
        rules.setPolicy("com.example.notes", AppControlDatabase.AccessPolicy.AllowAlways);
    }

    @After
    public void clearLicence() {
        AppState.clearLicence();
    }

    /** Starts the monitor as AppControlManager does, and the accessibility service the system runs. */
    private void startMonitor(Intent start) throws Exception {
        // startCommand(0, 1) delivers the start intent after create, with no flags and start id 1.
        ActivityControlService service = Robolectric.buildService(ActivityControlService.class, start).create().startCommand(0, 1).get();
        // The callback is registered through a proxy on the service's binder, so it is reached the
        // way a client in another process would reach it.
        new ActivityInterceptionManager.Stub.Proxy(service.onBind(start)).registerCallback(new InterceptionCallback.Stub() {
            @Override
            public void onEnforced(String packageName) {
                enforced.add(packageName);
            }
        });
        accessibility = Robolectric.buildService(FsAccessibilityService.class).create().get();
        // Runs the work the services posted to the main thread. The loop below then drains every
        // activity started so far, so a later getNextStartedActivity sees only what the test's own
        // events cause.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    private Intent inFront(String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(packageName + ".Main");
        accessibility.onAccessibilityEvent(event);
        // Null when the monitor let the app stay in front.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aBlockedAppInFrontGivesWayToTheSecurityCodeScreen() throws Exception {
        rules.setForceRefresh(true);
        // Uses the service start that the app itself issued during setup, after the force refresh
        // was requested, instead of a hand-built intent.
        startMonitor(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNull(inFront("com.example.notes"));
        Intent verify = inFront("com.example.game");
        // The blocked app is replaced by the security-code screen, which is told which app was
        // blocked.
        assertEquals(PasswordVerificationActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals("com.example.game", verify.getStringExtra("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME"));
        // the monitor's binder clients hear of it
        assertEquals(List.of("com.example.game"), enforced);
    }

    /** Today's schedule; the periods are its bedtime. */
    private void today(String bedtime, int dailyLimit) throws Exception {
        // The schedule is for the current day of the week, so the rules apply whatever day the
        // test runs. dailyLimit is in milliseconds, as the 15000 limit used up by 20 s of use
        // shows.
        rules.setSchedule(new TimeLimitSchedule(Calendar.getInstance().get(Calendar.DAY_OF_WEEK),
                TimeLimitSchedule.parseTimeLimits(bedtime), dailyLimit, true, 0));
    }

    /** Time limits on, an app allowed with time limits, and the monitor on the accessibility service. */
    private void timeLimitsInForce() throws Exception {
        rules.setPolicy("com.example.video", AppControlDatabase.AccessPolicy.AllowWithTimeLimits);
        rules.setEnabled(true);
        // Lists this app's accessibility service as enabled in the system setting.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(context, FsAccessibilityService.class).flattenToString());
        // Started with the extra that turns application controlling on, rather than with the
        // intent the app issued.
        startMonitor(new Intent(context, ActivityControlService.class).putExtra("com.telteno.activitymonitor.extra.enableApplicationControlling", true));
    }

    private static String blocked(Intent verify) {
        return verify == null ? null : verify.getStringExtra("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME");
    }

    @Test
    public void anAppUnderTimeLimitsRunsWithItsTimeCountedUntilTheDaysLimitIsUsed() throws Exception {
        timeLimitsInForce();
        today(null, 15000);

        assertNull(inFront("com.example.video"));
        // checked again after ten seconds: it runs on, and its time in front is counted
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(10000, rules.getPackageUsage("com.example.video"));
        // ten seconds more use the day's 15: the security-code screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("com.example.video", blocked(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
    }

    @Test
    public void theTimeRulesCountAnAppThatLeavesAndBlockItInBedtimeOrOnceTheLimitIsUsed() throws Exception {
        timeLimitsInForce();
        today(null, 3600000);
        assertNull(inFront("com.example.video"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // another app in front: the time the first one was shown is counted
        assertNull(inFront("com.example.notes"));
        // The 5 s the video app was in front are counted when another app comes to the front.
        assertEquals(5000, rules.getPackageUsage("com.example.video"));

        // in bedtime it is blocked at once, with the day's time left
        today("0000-2400", 3600000);
        assertEquals("com.example.video", blocked(inFront("com.example.video")));
        // the day's limit used: blocked at once
        today(null, 5000);
        assertEquals("com.example.video", blocked(inFront("com.example.video")));
        // time limits off: it runs
        rules.setEnabled(false);
        assertNull(inFront("com.example.video"));
    }

    @Test
    public void aThirdPartyBrowserIsSentToTheAppsBrowserAndItsToastShowsOnce() throws Exception {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        // A VIEW filter for http with the browsable and default categories makes the package
        // resolve as a web browser.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, web);
        // what ProtectionManager starts while parental control is active
        startMonitor(new Intent(context, ActivityControlService.class).putExtra("com.telteno.activitymonitor.extra.EnableSecureBrowserEnforcement", true));

        // Repeated twice: each time the browser is redirected and reported, but the toast counted
        // below is shown only the first time.
        for (int time = 0; time < 2; time++) {
            Intent opened = inFront("com.example.browser");
            assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
            assertTrue(opened.getBooleanExtra("enforced", false));
            // the home screen went first
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        }
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(List.of("com.example.browser", "com.example.browser"), enforced);
    }

    @Test
    public void theAccessibilitySettingsOpenAndTheServiceBringsTheAppBack() {
        AppState.markInstallationChecked();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(FsAccessibility.isServiceEnabled(context));
        Intent back = new Intent(context, MainActivity.class);
        // The intent passed here is the one the app expects to be brought back with once the
        // service is on.
        FsAccessibility.openAccessibilitySettings(main.get(), back);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main.get()).getNextStartedActivity().getAction());
        // Pausing and stopping the activity stands for the user leaving the app for the system
        // settings.
        main.pause().stop();

        // the user turns the service on
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.example.reader/.Reader:" + new ComponentName(context, FsAccessibilityService.class).flattenToString());
        Robolectric.buildService(FsAccessibilityService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        // Creating the service, as the system does once the user enables it, starts an activity
        // equal to the intent given to openAccessibilitySettings.
        assertEquals(back, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(FsAccessibility.isServiceEnabled(context));
    }
}

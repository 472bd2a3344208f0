package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.telteno.activitymonitor.ActivityControlService;
import com.telteno.activitymonitor.TaskInfo;
import com.telteno.ms.AppState;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.PasswordVerificationActivity;
import com.telteno.parentalcontrol.ParentalControlSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppEnforcementTest {

    @After
    public void clearLicence() {
        AppState.clearLicence();
    }

    private static TaskInfo inFront(String packageName) {
        TaskInfo task = new TaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        task.baseActivity = task.topActivity;
        return task;
    }

    @Test
    public void aBlockedAppInFrontGivesWayToTheSecurityCodeScreen() {
        AppState.restart();
        Context context = RuntimeEnvironment.getApplication();
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        // parental control in force: its setting, the administrator, the security code, app control on
        ParentalControlSettings.getInstance().setParentalControlEnabled(true);
        shadowOf((android.app.admin.DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(
                new ComponentName(context, com.telteno.antitheft.receiver.OnDeviceAdminActionReceiver.class));
        FSMSPasswordUtility.setMasterPassword("2468", null);
        AppControlDatabase rules = ProtectionManager.getInstance().getSyncManager();
        rules.setSetting(SettingKey.APPLICATION_CONTROL_ENABLED, true);
        rules.setPolicy("com.example.game", AppControlDatabase.AccessPolicy.BlockAlways);
        rules.setPolicy("com.example.notes", AppControlDatabase.AccessPolicy.AllowAlways);

        ActivityControlService service = Robolectric.buildService(ActivityControlService.class).create().get();
        // the accessibility monitor hands each app that comes to the front
        service.onTaskChanged(inFront("com.example.notes"));
        assertNull(shadowOf(service).getNextStartedActivity());
        service.onTaskChanged(inFront("com.example.game"));
        Intent verify = shadowOf(service).getNextStartedActivity();
        assertEquals(PasswordVerificationActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals("com.example.game", verify.getStringExtra("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME"));
    }
}

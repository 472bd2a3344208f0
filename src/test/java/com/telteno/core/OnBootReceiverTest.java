/*
 * Checks what the app restores when it starts. After ACTION_BOOT_COMPLETED, the notifications for
 * a recorded infection and for terms not yet accepted appear again. After a version change, the
 * stored app version, OS API level and tenant-provisioning flag are updated. Each test begins with
 * AppState.restart and the scan engine's service made unbindable, and clearLicence resets the
 * licence store afterwards. The state is written to SqliteScanStore, ApplicationSettings and the
 * licence store before the boot broadcast or onCreate reads it.
 */
package com.telteno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telteno.ms.AppState;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnBootReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void restart() {
        AppState.restart();
        // the scan engine is not part of these tests
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(context, "com.telteno.ufo.UltralightService"));
    }

    @After
    public void clearLicence() {
        // The licence store outlives the test's application, so it is reset after every test,
        // whatever the test stored.
        AppState.clearLicence();
    }

    @Test
    public void afterABootTheNotificationsThatStillApplyComeBack() {
        // 30L * 24 * 3600 * 1000 is 2,592,000,000 ms, or 30 days; the long literal keeps the
        // product from overflowing int.
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        // a harmful file was found and recorded before the reboot
        com.telteno.ufo.Infection found = new com.telteno.ufo.Infection(context.getFilesDir() + "/eicar.com", null, false);
        found.name = "EICAR-AV-Test";
        found.type = 1;
        // The infection row and the INFECTION_STATUS flag are both set before the boot broadcast.
        app.scan.SqliteScanStore.getInstance(context).upsertInfection(found, 1);
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.INFECTION_STATUS, true);

        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Every receiver registered for BOOT_COMPLETED is run directly, one after another, with
        // the test's context.
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(boot)) {
            receiver.onReceive(context, boot);
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // harmful items found before the reboot, and terms not accepted yet
        assertNotNull(shadowOf(manager).getNotification(-5));
        assertNotNull(shadowOf(manager).getNotification(-51));
    }

    @Test
    public void aNewAppVersionRunsTheUpgradeStepsAtTheNextStart() {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        // The stored version 1710000000 is below the 1720000000 expected after start, and API
        // level 33 may differ from SDK_INT, so the start that follows sees a changed install.
        settings.put(ApplicationSettings.Key.APP_VERSION, 1710000000);
        settings.put(ApplicationSettings.Key.LAST_KNOWN_OS_API_VERSION, 33);
        settings.put(ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED, true);
        // The stored activation code is what the check at the end depends on.
        settings.setString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, "ABCD-EFGH-JKLM");
        // Restarting drops the settings instance, so the values above are read back as they would
        // be after a new process starts.
        AppState.restart();
        // onCreate is called directly on the application to run its start-up steps.
        MobileSecurityApplication.getInstance().onCreate();

        // A new instance is fetched, because restart and onCreate may have replaced the one
        // written above.
        settings = ApplicationSettings.getInstance();
        assertEquals(1720000000, settings.getInt(ApplicationSettings.Key.APP_VERSION));
        assertEquals(Build.VERSION.SDK_INT, settings.getInt(ApplicationSettings.Key.LAST_KNOWN_OS_API_VERSION));
        // an activated upgrade no longer waits for the tenant
        assertFalse(settings.getBoolean(ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED));
    }
}

/*
 * Checks what happens when a scheduled scan's alarm fires on mobile data while anti-virus may not
 * use mobile data. The scan is kept as SCHEDULED_SCAN_PENDING and WifiConnectivityChangeReceiver
 * is enabled. When Wi-Fi connects, the flag is cleared, the receiver disables itself and the next
 * alarm is set. Setup restarts app state, binds the real scan engine, stores a 30-day trial, turns
 * on scheduled scans and starts protection. The licence is cleared afterwards because it outlives
 * the application. The test follows the flag and the receiver's enabled state through a
 * mobile-data alarm, a Wi-Fi disconnection and a reconnection.
 */
package com.telteno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.telteno.ms.AppState;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.settings.ServiceState;

import app.scan.ProtectionManager;
import app.scan.ScanScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectivityChangeReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        AppState.restart();
        // The engine is bound with its real binder, so starting protection below can reach it.
        AppState.bindEngine();
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        ApplicationSettings settings = ApplicationSettings.getInstance();
        settings.put(Key.SCHEDULED_SCAN, true);
        // anti-virus may not use mobile data
        settings.put(Key.AV_DATA_USAGE, 1);
        ProtectionManager.getInstance().startProtection(true, false);
        // Idling lets the work that startProtection posted to the main looper finish before the
        // test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void clearLicence() {
        AppState.clearLicence();
    }

    /**
     * The enabled state of the WifiConnectivityChangeReceiver component, as PackageManager reports
     * it.
     */
    private int receiverState() {
        return context.getPackageManager().getComponentEnabledSetting(
                new ComponentName(context, WifiConnectivityChangeReceiver.class));
    }

    @Test
    public void aScheduledScanWithoutWifiWaitsUntilWifiIsBack() {
        // activeFeatureListener is expected to be set by the protection start in setup.
        assertNotNull(ProtectionManager.getInstance().activeFeatureListener);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Alarms set during setup are cleared, so the last check can only see an alarm set after
        // Wi-Fi returns.
        shadowOf(alarms).getScheduledAlarms().clear();
        // the scheduled scan's alarm fires on mobile data
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The alarm receiver is called directly with the scheduled-scan action, in place of
        // AlarmManager firing it.
        new ScanScheduler.AlarmReceiver().onReceive(context, new Intent("com.telteno.ms.action.SCHEDULED_SCAN"));
        assertTrue(ApplicationSettings.getInstance().getBoolean(Key.SCHEDULED_SCAN_PENDING));
        // Holding the scan back enables the Wi-Fi receiver, so it hears the next connection
        // change.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());

        // a disconnection changes nothing
        context.sendBroadcast(new Intent("android.net.wifi.supplicant.CONNECTION_CHANGE").putExtra("connected", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ApplicationSettings.getInstance().getBoolean(Key.SCHEDULED_SCAN_PENDING));

        // Only a change whose connected extra is true releases the pending scan.
        context.sendBroadcast(new Intent("android.net.wifi.supplicant.CONNECTION_CHANGE").putExtra("connected", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ApplicationSettings.getInstance().getBoolean(Key.SCHEDULED_SCAN_PENDING));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
        // the scan is scheduled again
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}

/*
 * Walks through the unknown Wi-Fi warning from start to end. A network configured before Wi-Fi
 * went on joins without a screen, while an unconfigured one opens UnknownWifiActivity. The
 * dialog's toggle row turns the warning off, and its confirm button starts the VPN app and
 * finishes the screen. The join helper fakes a connected Wi-Fi with the given SSID on the shadow
 * WifiManager, clears earlier started activities, and sends NETWORK_STATE_CHANGED_ACTION straight
 * to WifiStateChangeReceiver. It returns the next started activity. The order matters: the network
 * list is built and protection started before Wi-Fi is reported on, and the same dialog view is
 * used after the warning is off.
 */
package com.telteno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.telteno.ms.AppState;
import com.telteno.ms.R;
import com.telteno.ms.settings.FsmsNotification;
import com.telteno.ms.ui.UnknownWifiActivity;

import app.scan.ProtectionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UnknownWifiTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);

    @Before
    public void start() {
        // restartScreens also marks the installation check as just done and leaves out the scan
        // engine, so the warning screen can open directly.
        AppState.restartScreens();
    }

    /** The device joins the named network; returns the screen the app opened, if any. */
    private Intent join(String name) {
        // The SSID is set here without quotes, while the configured network below is stored with
        // quotes, as WifiConfiguration.SSID expects.
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(name);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Clears the activities started earlier, so the value returned below is only what this
        // join opened.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens started before
        }
        // The receiver gets a connected NetworkInfo as the extra; the SSID exists only on the
        // shadow connection info set above.
        new WifiStateChangeReceiver().onReceive(context,
                new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        // null when the receiver started no screen.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aNetworkNotConfiguredWhenWifiWentOnIsWarnedOfUntilTheWarningIsTurnedOff() {
        WifiConfiguration home = new WifiConfiguration();
        // Home is added before the enabled broadcast, so it is among the networks configured when
        // Wi-Fi went on.
        home.SSID = "\"Home\"";
        wifi.addNetwork(home);
        ProtectionManager.getInstance().startProtection(true, false);
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // Five seconds of main-looper time lets the broadcast, and any delayed work it posts, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // the receiver listens while Wi-Fi is on
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, WifiStateChangeReceiver.class)));

        // A configured network opens no screen, while an unknown one opens the warning.
        assertNull(join("Home"));
        Intent warning = join("Cafe");
        assertEquals(UnknownWifiActivity.class.getName(), warning.getComponent().getClassName());

        // the warning's switch turns it off
        UnknownWifiActivity screen = Robolectric.buildActivity(UnknownWifiActivity.class, warning).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View dialog = screen.getSupportFragmentManager().findFragmentByTag("wifi.dialog").requireView();
        dialog.findViewById(R.id.unknownWifi_toggleRow).performClick();
        assertFalse(FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION.isEnabled());
        // With the warning off, a further unknown network opens no screen.
        assertNull(join("Airport"));

        // "protect" opens the VPN app and closes
        ComponentName vpnApp = new ComponentName("com.telteno.freedome.vpn.security.privacy.android", "vpn.Main");
        // PackageManager must list an activity with a MAIN/LAUNCHER filter for the VPN package
        // before the confirm button can start it.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(vpnApp);
        android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(vpnApp, launcher);
        // The dialog view found before the toggle is used again for the confirm button.
        dialog.findViewById(R.id.settingsWifionly_confirmButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // The next started activity after the warning is the VPN app's launcher activity.
        Intent vpn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(vpnApp, vpn.getComponent());
    }
}

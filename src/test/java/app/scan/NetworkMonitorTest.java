/*
 * Checks when NetworkMonitor.isOnline counts the device as online. The engine setting ULSETT_a14
 * and the app's AV_DATA_USAGE decide whether metered and mobile connections count, and the system
 * data_roaming setting decides roaming. Each test restarts AppState, binds the engine, stores a
 * trial licence and starts protection. The tests then swap the connectivity manager's networks
 * through network().
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.telteno.ms.AppState;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.settings.ServiceState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ScannerService engine;
    private ShadowConnectivityManager connectivity;

    @Before
    public void start() {
        AppState.restart();
        // The bound engine is kept so the tests can change its settings directly.
        engine = (ScannerService) AppState.bindEngine();
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        // anti-virus may not use mobile data
        ApplicationSettings.getInstance().put(Key.AV_DATA_USAGE, 1);
        // Protection starts after the licence and setting are stored, and idling the main looper
        // runs the start-up work it posted before any test begins.
        ProtectionManager.getInstance().startProtection(true, false);
        shadowOf(Looper.getMainLooper()).idle();
        connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    @After
    public void clearLicence() {
        AppState.clearLicence();
    }

    /**
     * Sets each type's NetworkInfo and the active network: Wi-Fi when it is up, else mobile when
     * it is up, else null. The roaming flag goes only on the mobile entry.
     */
    private void network(boolean wifi, boolean mobile, boolean roaming) {
        NetworkInfo.DetailedState up = NetworkInfo.DetailedState.CONNECTED;
        NetworkInfo.DetailedState down = NetworkInfo.DetailedState.DISCONNECTED;
        NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(wifi ? up : down, ConnectivityManager.TYPE_WIFI, 0, true,
                wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobileInfo = ShadowNetworkInfo.newInstance(mobile ? up : down, ConnectivityManager.TYPE_MOBILE, 0, true,
                mobile ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        mobileInfo.setRoaming(roaming);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
        connectivity.setActiveNetworkInfo(wifi ? wifiInfo : mobile ? mobileInfo : null);
    }

    @Test
    public void mobileDataCountsOnlyWhileTheAppAllowsIt() {
        NetworkMonitor monitor = NetworkMonitor.getInstance();
        // a metered connection is usable once the engine is told so
        engine.setSetting("ULSETT_a14", true);
        network(true, true, false);
        assertTrue(monitor.isOnline(context));
        // With Wi-Fi and mobile both up, Wi-Fi is the active network and the state is
        // WIFI_AVAILABLE.
        assertEquals(NetworkMonitor.ConnectionState.WIFI_AVAILABLE, monitor.state);

        network(false, true, false);
        // With mobile only and AV_DATA_USAGE at 1, the device is offline even though the engine
        // allows metered connections.
        assertFalse(monitor.isOnline(context));

        // the user allows mobile data: the app pushes it to the engine
        ApplicationSettings.getInstance().put(Key.AV_DATA_USAGE, 0);
        // The new setting reaches the engine through posted work, so the looper is idled before
        // checking; mobile then counts, and the state becomes MOBILEDATA_AVAILABLE.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(monitor.isOnline(context));
        assertEquals(NetworkMonitor.ConnectionState.MOBILEDATA_AVAILABLE, monitor.state);
    }

    @Test
    public void roamingAndMeteredConnectionsCountAsOffline() {
        NetworkMonitor monitor = NetworkMonitor.getInstance();
        ApplicationSettings.getInstance().put(Key.AV_DATA_USAGE, 0);
        shadowOf(Looper.getMainLooper()).idle();
        engine.setSetting("ULSETT_a14", true);
        network(false, true, true);
        // Mobile data and metered connections are both allowed, yet the roaming network still
        // counts as offline.
        assertFalse(monitor.isOnline(context));
        // roaming is allowed in the system settings
        Settings.Secure.putInt(context.getContentResolver(), "data_roaming", 1);
        // No looper idle is needed here: isOnline reads the roaming setting when it runs.
        assertTrue(monitor.isOnline(context));

        // a metered connection while the engine may not use one
        engine.setSetting("ULSETT_a14", false);
        network(true, false, false);
        // Wi-Fi is the only network, and it counts as offline once ULSETT_a14 is false.
        assertFalse(monitor.isOnline(context));
    }
}

/*
 * Sends CONNECTIVITY_ACTION broadcasts and checks that ReceiverRegistry listeners hear them only
 * while ProtectionStateTracker is marked. It then checks how ProtectionStateTracker classifies a
 * roaming mobile network and maps it to an access state under each NETWORK_TO_USE value.
 * Broadcasts are delivered on the main looper, so each send is followed by idling it before the
 * assertion.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.telteno.ms.AppState;
import com.telteno.ms.settings.ApplicationSettings;

import common.ReceiverRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityReceiverTest {

    @Test
    public void aNetworkChangeReachesTheListenersOnlyWhileProtectionRuns() {
        AppState.restart();
        Context context = RuntimeEnvironment.getApplication();
        List<Integer> heard = new ArrayList<>();
        // Every int a listener is given is appended to heard, so the assertions read the count and
        // the last value.
        ReceiverRegistry.NetworkListener listener = heard::add;
        ReceiverRegistry.getInstance().register(listener);
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(null);
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            // The broadcast was delivered, yet nothing arrives, because the tracker has not been
            // marked yet.
            assertEquals(0, heard.size());

            // protection's start marks the tracker
            ProtectionStateTracker.getInstance().pause();
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            // The active network is still null, and the value delivered for it is 0; only the last
            // entry is checked, so extra deliveries don't break the test.
            assertEquals(Integer.valueOf(0), heard.get(heard.size() - 1));
        } finally {
            // The tracker and registry are shared through getInstance, so the mark and the
            // listener are undone in finally; a failed assertion would otherwise leave them in
            // place for later tests.
            ProtectionStateTracker.getInstance().resume();
            ReceiverRegistry.getInstance().unregister(listener);
        }
    }

    @Test
    public void onARoamingNetworkTheChosenOperatorsDecide() {
        AppState.restart();
        Context context = RuntimeEnvironment.getApplication();
        NetworkInfo roaming = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        roaming.setRoaming(true);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(roaming);
        // A connected, roaming TYPE_MOBILE network is reported as type 4.
        assertEquals(4, ProtectionStateTracker.getNetworkType(context));

        ApplicationSettings settings = ApplicationSettings.getInstance();
        settings.put(ApplicationSettings.Key.NETWORK_TO_USE, ApplicationSettings.NetworkToUseType.ALL_OPERATORS.ordinal());
        // The network and the argument 102 stay the same, yet ALL_OPERATORS gives 1 and
        // OWN_OPERATOR_ONLY gives 2, so the setting is read on each call rather than kept from
        // earlier.
        assertEquals(1, ProtectionStateTracker.getAccessState(context, 102));
        settings.put(ApplicationSettings.Key.NETWORK_TO_USE, ApplicationSettings.NetworkToUseType.OWN_OPERATOR_ONLY.ordinal());
        assertEquals(2, ProtectionStateTracker.getAccessState(context, 102));
        // a roaming network that no rule allows counts as none
        assertEquals(0, ProtectionStateTracker.getAccessState(context, 100));
    }
}

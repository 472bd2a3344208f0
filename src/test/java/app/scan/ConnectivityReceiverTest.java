package app.scan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.telteno.ms.AppState;

import common.ReceiverRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityReceiverTest {

    @Test
    public void aNetworkChangeReachesTheListenersOnlyWhileProtectionRuns() {
        AppState.restart();
        Context context = RuntimeEnvironment.getApplication();
        List<Integer> heard = new ArrayList<>();
        ReceiverRegistry.NetworkListener listener = heard::add;
        ReceiverRegistry.getInstance().register(listener);
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(null);
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, heard.size());

            // protection's start marks the tracker
            ProtectionStateTracker.getInstance().pause();
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Integer.valueOf(0), heard.get(heard.size() - 1));
        } finally {
            ProtectionStateTracker.getInstance().resume();
            ReceiverRegistry.getInstance().unregister(listener);
        }
    }
}

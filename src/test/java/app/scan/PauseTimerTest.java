/*
 * Checks that an active PauseTimer stops on either of two system broadcasts, screen off or user
 * present. It starts the timer, sends each broadcast in turn and reads isActive.
 */
package app.scan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telteno.ms.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PauseTimerTest {

    @Test
    public void aPauseEndsWhenTheScreenGoesOffOrTheUserUnlocks() {
        AppState.restart();
        Context context = RuntimeEnvironment.getApplication();
        PauseTimer timer = PauseTimer.getInstance(context);
        for (String action : new String[] {Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT}) {
            // The timer is restarted on every pass so that each action is tested from an active
            // timer, not from the state the previous action left.
            timer.startTimer();
            assertTrue(timer.isActive());
            context.sendBroadcast(new Intent(action));
            // Broadcast receivers run on the main looper, so the looper must be idled before
            // isActive reflects the broadcast.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(timer.isActive());
        }
    }
}

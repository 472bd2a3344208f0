/*
 * Robolectric tests of the app's toasts: each starts a toast as production code does, then reads
 * the text of the latest toast ShadowToast recorded and compares it with a string resource.
 */
package com.telteno.ms.ui.toasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.ms.AppState;
import com.telteno.ms.R;
import com.telteno.ms.settings.FsmsNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FsmsToastServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void restart() {
        AppState.restart();
    }

    private static String shownText() {
        Toast toast = ShadowToast.getLatestToast();
        // Gives null when no toast was shown, which lets the tests check that a toast was held
        // back; otherwise the cast expects the toast's view to hold a TextView with id
        // toast_message.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_message)).getText().toString();
    }

    /** Starts the banking toast as the app does and runs the service that the system would start. */
    private void bankingToast() {
        FsmsToastService.startBankingToast(context);
        // getNextStartedService takes the Intent that startBankingToast queued, since Robolectric
        // never runs a started service by itself; startCommand passes flags 0 and start id 1.
        Robolectric.buildService(FsmsToastService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
    }

    @Test
    public void theBankingToastShowsItsTextWhileItsSwitchIsOn() {
        bankingToast();
        assertEquals(context.getString(R.string.fsmsd_banking_scanning_label), shownText());

        // Clears the recorded toasts, so the null check below sees only what happens with the
        // switch off.
        ShadowToast.reset();
        FsmsNotification.SHOW_TRUSTED_BANKING_SITE_NOTIFICATION.setEnabled(false);
        bankingToast();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void theTimeLimitToastTellsTheMinutesLeft() {
        new FsmsToastTimeLimits(15).show();
        assertEquals(context.getString(R.string.fsmsd_child_control_time_notification_title, 15), shownText());
    }
}

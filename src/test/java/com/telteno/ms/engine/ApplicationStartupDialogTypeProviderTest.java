/*
 * Checks how ApplicationStartupDialogTypeProvider picks the startup dialog from the stored
 * licence, settings and pending flags. Each test restarts AppState first; afterwards the pending
 * push flag and the stored licence are reset so they don't carry into the next test.
 */
package com.telteno.ms.engine;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.telteno.ms.AppState;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class ApplicationStartupDialogTypeProviderTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600L * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void restart() {
        AppState.restart();
    }

    @After
    public void clearLicence() {
        ApplicationStartupDialogTypeProvider.setPushDialogPending(false);
        AppState.clearLicence();
    }

    @Test
    public void theMostPressingDialogWins() {
        // A trial with 30 days left and nothing else pending gives the rate-and-review request.
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30 * DAY);
        assertEquals(ApplicationStartupDialogType.RateAndReviewRequest, ApplicationStartupDialogTypeProvider.getStartupDialogType(context));
        // Each added condition outranks all before it: login required, then a newer EULA, then a
        // pending push dialog.
        ApplicationStartupDialogTypeProvider.setRequired(true);
        assertEquals(ApplicationStartupDialogType.SafeLoginRequired, ApplicationStartupDialogTypeProvider.getStartupDialogType(context));
        ApplicationSettings.getInstance().setString(ApplicationSettings.Key.LATEST_EULA_VERSION, "2");
        assertEquals(ApplicationStartupDialogType.EulaUpdated, ApplicationStartupDialogTypeProvider.getStartupDialogType(context));
        ApplicationStartupDialogTypeProvider.setPushDialogPending(true);
        assertEquals(ApplicationStartupDialogType.PushNotificationDialog, ApplicationStartupDialogTypeProvider.getStartupDialogType(context));
    }

    @Test
    public void aLapsedLicenceOpensTheSubscribePageOnceADay() {
        // The licence expired one day before now.
        AppState.storeLicence(ServiceState.Expired, System.currentTimeMillis() - DAY);
        // an expired licence counts only on a trusted clock
        ApplicationSettings.getInstance().setString(ApplicationSettings.Key.CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME, "0");
        assertEquals(ApplicationStartupDialogType.Subscribe, ApplicationStartupDialogTypeProvider.getStartupDialogType(context));
        // Asked again right away, the provider gives Home: the subscribe page opens only once a
        // day.
        assertEquals(ApplicationStartupDialogType.Home, ApplicationStartupDialogTypeProvider.getStartupDialogType(context));
    }
}

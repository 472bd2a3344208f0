/*
 * Drives DeviceLimitState, the ProtectionFeature tier and the ServiceStateInfo level from licences
 * stored through AppState, with the clock pinned by CalendarUtils.overrideTime. Each test starts
 * from a restarted AppState at NOW. The override and the licence are cleared afterwards, so state
 * does not leak into other tests.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LicenceStateTest {
    /**
     * Fixed epoch milliseconds used as the current time; expiry dates are NOW plus or minus whole
     * days.
     */
    private static final long NOW = 1800000000000L;
    /**
     * DAY is a long, so 60 * DAY, which is 5,184,000,000, doesn't overflow int.
     */
    private static final long DAY = 24L * 3600L * 1000L;
    private Context context;

    @Before
    public void restart() {
        AppState.restart();
        context = RuntimeEnvironment.getApplication();
        // The clock is pinned before any licence is stored, so every expiry comparison in these
        // tests uses NOW.
        CalendarUtils.getInstance().overrideTime = NOW;
        // the scan engine is not part of this test: a licence that grants antivirus finds no engine
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(context, "com.telteno.ufo.UltralightService"));
    }

    @After
    public void clearState() {
        // Cleared in @After, not left for the next @Before, so test classes without this setup
        // never read the pinned time.
        CalendarUtils.getInstance().overrideTime = -1000L;
        AppState.clearLicence();
    }

    @Test
    public void storedLicenceGivesStateLevelAndFeaturesAndTellsListeners() {
        DeviceLimitState limits = DeviceLimitState.getInstance();
        // Before any licence is stored: state Undefined, level NotActivated, tier NONE and
        // anti-virus off.
        assertEquals(ServiceState.Undefined, limits.getEffectiveState());
        assertEquals(ServiceStateInfo.StatusLevel.NotActivated, limits.buildStatus().level);
        assertEquals(ProtectionFeature.LicenseTier.NONE, ProtectionFeature.LicenseTier.fromSubscription());
        assertFalse(ProtectionFeature.ANTI_VIRUS.isActive(context));

        List<ServiceStateInfo.StatusLevel> heard = new ArrayList<>();
        DeviceLimitState.ServiceStateListener listener = (state, info) -> heard.add(info.level);
        // The listener is attached only around storeLicence, so heard holds just what that store
        // triggers, and its last entry is Trial.
        limits.addListener(listener);
        // Sixty days to expiry is far enough that the level is plain Trial, with no expiry
        // warning.
        AppState.storeLicence(ServiceState.Trial, NOW + 60 * DAY);
        limits.removeListener(listener);

        assertEquals(ServiceState.Trial, limits.getEffectiveState());
        assertEquals(ServiceStateInfo.StatusLevel.Trial, heard.get(heard.size() - 1));
        assertEquals(ProtectionFeature.LicenseTier.FULL, ProtectionFeature.LicenseTier.fromSubscription());
        assertTrue(ProtectionFeature.ANTI_VIRUS.isActive(context));
        assertTrue(ProtectionFeature.APPLICATION_PRIVACY.isActive(context));
    }

    @Test
    public void levelWarnsBeforeExpiryAndExpiresOnlyOnATrustedClock() {
        DeviceLimitState limits = DeviceLimitState.getInstance();
        AppState.storeLicence(ServiceState.Valid, NOW + 10 * DAY);
        // Ten days left gives ExpiresSoon; two days left gives ExpiresVerySoon.
        assertEquals(ServiceStateInfo.StatusLevel.ExpiresSoon, limits.buildStatus().level);
        AppState.storeLicence(ServiceState.Valid, NOW + 2 * DAY);
        assertEquals(ServiceStateInfo.StatusLevel.ExpiresVerySoon, limits.buildStatus().level);

        AppState.storeLicence(ServiceState.Valid, NOW - DAY);
        // The licence ended a day ago yet still reads Valid, because no
        // CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME value is stored yet.
        assertEquals(ServiceState.Valid, limits.getEffectiveState());

        // Once an offset of 0 is stored, the same licence reads Expired, with level Expired, tier
        // NONE and anti-virus off.
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME, 0L);
        assertEquals(ServiceState.Expired, limits.getEffectiveState());
        assertEquals(ServiceStateInfo.StatusLevel.Expired, limits.buildStatus().level);
        assertEquals(ProtectionFeature.LicenseTier.NONE, ProtectionFeature.LicenseTier.fromSubscription());
        assertFalse(ProtectionFeature.ANTI_VIRUS.isActive(context));
    }

    @Test
    public void freeTierGrantsOnlyTheFreeFeatures() {
        // A Free licence whose expiry is NOW gives level Free and tier FREE; anti-virus stays on
        // while FINDER and BROWSING_PROTECTION are off.
        AppState.storeLicence(ServiceState.Free, NOW);
        assertEquals(ServiceStateInfo.StatusLevel.Free, DeviceLimitState.getInstance().buildStatus().level);
        assertEquals(ProtectionFeature.LicenseTier.FREE, ProtectionFeature.LicenseTier.fromSubscription());
        assertTrue(ProtectionFeature.ANTI_VIRUS.isActive(context));
        assertFalse(ProtectionFeature.FINDER.isActive(context));
        assertFalse(ProtectionFeature.BROWSING_PROTECTION.isActive(context));
    }
}

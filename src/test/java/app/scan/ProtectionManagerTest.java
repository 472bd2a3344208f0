/*
 * Exercises ProtectionManager from start to reset. Each test stores a licence, starts protection
 * as the boot receiver would, and then runs the ProtectionService whose start command that call
 * queued. This lets the foreground notification, scheduled alarms and stored settings be checked.
 * The tests share singletons, so restarting AppState before each test and clearing the licence
 * after it keep one test's licence and settings out of the next.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.telteno.core.OnBootReceiver;
import com.telteno.ms.AppState;
import com.telteno.ms.R;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtectionManagerTest {
    /**
     * One hour in milliseconds. The licence end times and the alarm window below are built as
     * multiples of it.
     */
    private static final long HOUR = 3600L * 1000L;
    private Context context;

    @Before
    public void restart() {
        AppState.restart();
        context = RuntimeEnvironment.getApplication();
        // the scan engine is not part of these tests
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(context, "com.telteno.ufo.UltralightService"));
    }

    @After
    public void clearLicence() {
        AppState.clearLicence();
    }

    /** Starts protection as the boot receiver does, and runs the service it starts. */
    private ProtectionService start() {
        ProtectionManager.getInstance().startProtection(true, false);
        Intent command;
        // startProtection can queue several service starts, so this loop pops started-service
        // intents until one targets ProtectionService. If none is queued, command becomes null and
        // getComponent throws a NullPointerException.
        do {
            command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!ProtectionService.class.getName().equals(command.getComponent().getClassName()));
        // The service is built from the captured intent and then given startCommand. This runs
        // onStartCommand with exactly the intent protection queued, with start id 1.
        ServiceController<ProtectionService> service = Robolectric.buildService(ProtectionService.class, command).create().startCommand(0, 1);
        return service.get();
    }

    private String notificationText(ProtectionService service) {
        // Reads the text of the notification the service last passed to startForeground. It throws
        // if no foreground notification or no text was set.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void protectionStartsByTheLicenceAndFollowsItsChanges() {
        // The trial licence ends 30 days from now, so it stays valid for the whole test.
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30 * 24 * HOUR);
        ProtectionService service = start();

        // the boot receiver is on, so protection comes back after a reboot
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, OnBootReceiver.class)));
        assertEquals(context.getString(R.string.base_feature_view_protected_text), notificationText(service));
        // the daily update, 21 to 30 hours on
        long update = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime;
        long now = System.currentTimeMillis();
        // The window lower bound gives one minute of slack below 21 hours. now is read after the
        // alarm was scheduled, so an alarm at exactly 21 hours from scheduling is already a few
        // milliseconds under now + 21 hours.
        assertTrue(update >= now + 21 * HOUR - 60000 && update <= now + 30 * HOUR);

        // Features are addressed by their enum ordinal. The setting only changes once the main
        // looper runs the message, which is why idle comes before the assertion.
        ProtectionManager.getInstance().sendFeatureMessage(ProtectionFeature.BROWSING_PROTECTION.ordinal(), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION));

        // the licence ends (on a trusted clock)
        ApplicationSettings.getInstance().setString(ApplicationSettings.Key.CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME, "0");
        // The notification check follows with no looper idle, so storing the expired licence must
        // update notification 1 to the not-protected text on the calling thread.
        AppState.storeLicence(ServiceState.Expired, System.currentTimeMillis() - HOUR);
        {
            Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
            assertEquals(context.getString(R.string.status_view_not_protected), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
    }

    @Test
    public void logoutUndoesProtection() {
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30 * 24 * HOUR);
        start();
        // The flag is set to true first so that the reset can be seen turning it off.
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED, true);

        // resetProtection is the logout path. The assertions check that it clears the licence
        // state, the EULA acceptance set just above, and the device limit state.
        ProtectionManager.getInstance().resetProtection(context);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ServiceState.Undefined, FsmsUpdateInformation.getInstance(context).getState());
        assertFalse(ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED));
        assertEquals(ServiceState.Undefined, DeviceLimitState.getInstance().getEffectiveState());
    }

    @Test
    public void aMessagePushedToTheUserIsShownAndEndsTheBroadcast() {
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30 * 24 * HOUR);
        start();
        // one receiver per type
        assertFalse(ProtectionManager.getInstance().registerFeatureReceiver(context, new MessageToUserHandler(), NotificationType.ANTITHEFT_FINDER));

        Bundle payload = new Bundle();
        payload.putString("message_to_user", "Your device was found");
        // The action and the extra key are the ones the message receiver handles; the payload
        // carries the text under message_to_user.
        Intent push = new Intent("98dfjkhf a97").putExtra("alhkd726  eq", payload);
        // a receiver below every feature type
        List<String> later = new ArrayList<>();
        IntentFilter below = new IntentFilter("98dfjkhf a97");
        // Priority -1 places this receiver after every receiver at priority 0 or above in the
        // ordered broadcast. It therefore runs only if no earlier receiver aborts.
        below.setPriority(-1);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                later.add(intent.getAction());
            }
        }, below, Context.RECEIVER_NOT_EXPORTED);
        // The broadcast must be ordered for an abort to stop it. With sendBroadcast, the
        // low-priority receiver would run regardless.
        context.sendOrderedBroadcast(push, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The empty list shows that the message handler aborted the broadcast before it reached
        // priority -1.
        assertTrue(later.isEmpty());

        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(-18);
        // The text is checked with contains, so only the pushed message has to appear somewhere in
        // the notification text.
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Your device was found"));
    }
}

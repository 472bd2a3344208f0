/*
 * Creates the app's notification channels and posts notifications through
 * NotificationManagerHelper.show. Each negative type passed to show is also the id the
 * notification is posted under. The test reads each notification back from the shadow
 * NotificationManager to check its channel, text, icon and tap intent.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.telteno.ms.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerHelperTest {

    @Test
    public void eachTypeShowsOnItsChannelWithItsTextIconAndAction() {
        AppState.restart();
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationManagerHelper.createChannels(context, false);
        // With the flag false, 11 channels are registered, all before any show call.
        assertEquals(11, manager.getNotificationChannels().size());

        NotificationManagerHelper helper = new NotificationManagerHelper(context);
        // show returns true when it posts; type -20 lands on the subscription channel with
        // non-empty text, an icon and a content intent.
        assertTrue(helper.show(-20));
        Notification ended = shadowOf(manager).getNotification(-20);
        assertEquals("com.telteno.z2.nc.100.subscription", ended.getChannelId());
        assertFalse(ended.extras.getCharSequence(Notification.EXTRA_TEXT).toString().isEmpty());
        assertNotNull(ended.getSmallIcon());
        assertNotNull(ended.contentIntent);

        // an app found safe: its name goes into the text, on the installed-app channel
        assertTrue(helper.show(-7, "Calculator"));
        Notification safe = shadowOf(manager).getNotification(-7);
        assertTrue(safe.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Calculator"));
        assertEquals("com.telteno.z2.nc.040.installed_app_safe", safe.getChannelId());

        // harmful items have their own icon
        assertTrue(helper.show(-5));
        // The icon is compared with a fixed resource id, so this expectation has to change
        // whenever that drawable's id changes.
        assertEquals(2131165533, shadowOf(manager).getNotification(-5).getSmallIcon().getResId());

        // Type -40 makes show return false; only the return value is checked.
        assertFalse(helper.show(-40));
    }
}

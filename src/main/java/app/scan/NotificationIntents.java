/*
 * Maps a notification type number to the activity intent it opens, and wraps that intent in a
 * PendingIntent whose request code is the type. Most types lead, through createMainIntent, to
 * MainActivity with one boolean extra that names the page to show. Activation and Safe sign-in
 * open their own activities. Unlisted types, including the push type -48, fall through to the home
 * page.
 */
package app.scan;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.SafeLoginRequiredActivity;
import com.telteno.ms.ui.UpdateHelperActivity;

/**
 * Builds the intents that notifications (by their type, see {@link NotificationManagerHelper})
 * and other screens open. Most lead to the main screen with the extra that selects its page.
 */
public final class NotificationIntents {
    private NotificationIntents() {
    }

    /**
     * Returns the pending intent that a notification of the given type opens when tapped. The
     * arguments are those given to the notification; only a push notification (-48) reads them:
     * its message and the data bundle it came with.
     */
    public static PendingIntent createPendingIntent(Context context, int type, Object... args) {
        // The push extras are added only for type -48 with exactly two arguments. An argument of
        // the wrong type is skipped on its own, while the show-dialog flag is still set.
        Intent intent = createIntent(context, type);
        if (type == -48 && args != null && args.length == 2) {
            intent.putExtra("intent_show_push_dialog", true);
            if (args[0] instanceof Parcelable) {
                intent.putExtra("intent_track_push_notification_tap", (Parcelable) args[0]);
            }
            if (args[1] instanceof Bundle) {
                intent.putExtra("intent_push_dialog_data", (Bundle) args[1]);
            }
        }
        // FLAG_UPDATE_CURRENT lets a newer notification of the same type replace the extras of the
        // pending intent already made for that type.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23, and later Android versions require a pending
            // intent to state whether it is mutable.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The type is the request code, so each type keeps its own pending intent.
        return PendingIntent.getActivity(context, type, intent, flags);
    }

    /**
     * Returns the intent for a notification type: the screen that deals with what the
     * notification reports.
     */
    public static Intent createIntent(Context context, int type) {
        switch (type) {
            case -20:
                // Subscription ended: activate again.
                return createActivationIntent(context);
            // This screen gets only NEW_TASK, without the clear-top flags that the main-screen
            // intents carry.
            case -49:
                // Sign-in to Safe is required.
                return newTaskIntent(new Intent(context, SafeLoginRequiredActivity.class));
            case -5:
                return createMainIntent(context, "intent_show_infections");
            case -6:
            case -7:
            case -8:
            case -9:
            case -10:
            case -11:
            case -12:
            case -24:
            case -25:
            case -26:
            case -27:
                // Scan engine notices: scans, installed apps and the virus database.
                return createMainIntent(context, "intent_scanning_ongoing");
            case -13:
            case -14:
            case -41:
            case -44:
                // Browsing and banking protection.
                return createMainIntent(context, "intent_show_sb");
            case -23:
            case -29:
                // Finder (anti-theft).
                return createMainIntent(context, "intent_show_finder");
            case -45:
            case -47:
                // Family rules.
                return createMainIntent(context, "intent_show_pc");
            case -2:
            case -22:
            case -31:
            case -32:
            case -33:
                // Subscription state, trial and renewal.
                return createHomeOrUpgradeIntent(context);
            case -51:
            case -52:
                // Update or registration with the update server: the main screen passes the
                // intent on to the update helper.
                return createMainIntent(context, "intent_forward_to_update_helper");
            // Types with no case here, -48 among them, open the home page.
            default:
                return createMainIntent(context, "intent_show_home");
        }
    }

    /** Returns the intent of the activation (update helper) screen. */
    public static Intent createActivationIntent(Context context) {
        // Unlike the other intents built here, this one gets no NEW_TASK flag from this class.
        Intent intent = new Intent(context, UpdateHelperActivity.class);
        intent.putExtra("updatehelper.subscription_force_fullscreen", false);
        return intent;
    }

    /**
     * Returns the intent of the main screen showing the subscription page when an upgrade can be
     * offered, and the home page otherwise (the main screen decides).
     */
    public static Intent createHomeOrUpgradeIntent(Context context) {
        return createMainIntent(context, "intent_show_upgrade_view");
    }

    private static Intent createMainIntent(Context context, String pageExtra) {
        Intent intent = new Intent(context, MainActivity.class);
        // Exactly one page key is set on each intent, and it is always set to true.
        intent.putExtra(pageExtra, true);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is brought forward and receives
        // the new intent instead of a second instance being started, and any activities above it
        // are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return newTaskIntent(intent);
    }

    private static Intent newTaskIntent(Intent intent) {
        // Notifications and services start activities from outside any task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}

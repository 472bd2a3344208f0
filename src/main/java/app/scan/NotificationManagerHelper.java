/*
 * Builds and posts the app's status-bar notifications and keeps its notification channels in
 * shape. A caller passes an integer type and optional arguments to show, which asks createContent
 * for a NotificationInfo from one of many private builders. show then attaches the tap intent from
 * NotificationIntents, sets flags and priority in applyChannelFlags, and has buildNotification
 * turn the content into a platform Notification posted under the type as its id.
 * NotificationInfo.title carries the id of the channel to post on, and createChannels, run by the
 * constructor, creates those channels on Android 8 and later. With a null Context most builders
 * return null and the manager is never obtained, while reportNotificationState sends the current
 * notification and channel settings to TrackingHelper.
 */
package app.scan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.frontier.sa2.R;
import com.telteno.ms.push.PushNotificationMessage;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsNotification;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.PasswordVerificationActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to make it easier to use the notification manager service.
 *
 */
public final class NotificationManagerHelper {

    /**
     * Enum that represents the fields in the rule alert notification fields.
     */
    public enum RuleAlertField {

        /**
         * Time left before limit is reached.
         */
        TIME_REMAINING,

        /**
         * Switch for time limits.
         */
        IS_TIME_LIMITS_ENABLED,

        /**
         * Switch for bedtime.
         */
        IS_BED_TIME,

        /**
         * Bed time end time.
         */
        END_TIME_OF_BED_TIME,

        /**
         * Switch for daily limit.
         */
        IS_DAILY_LIMIT_ENABLED

    }

    /**
     * Used for every string lookup, intent and system service in the instance methods; it may be
     * null, in which case the null-checking builders return null and show reports nothing shown.
     */
    public Context         context             = null;

    /**
     * Assigned only when the constructor gets a non-null context; show and reportNotificationState
     * call it without a null check, so a helper built with a null context must not reach them.
     */
    public NotificationManager notificationManager = null;

    /**
     * Constructor.
     *
     * @param context
     *            The context in which this helper is used.
     */
    public NotificationManagerHelper(final Context context) {
        this.context = context;

        if (null != context) {

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Runs on every construction with push false, so existing channels are kept unless the
            // earlier channel set is found and migrated.
            createChannels(context, false);
        }
    }

    /**
     * Reports whether notifications are enabled, together with the channel settings.
     */
    public final void reportNotificationState() {
        // Also report channel settings.
        NotificationManagerCompat notificationStatus = NotificationManagerCompat.from(context);
        // NotificationManagerCompat answers on every API level, so the app-wide switch is reported
        // even on devices without channels.
        boolean notificationsEnabled = notificationStatus.areNotificationsEnabled();

        JSONObject properties = new JSONObject();

        try {
            properties.put("notifications_enabled", notificationsEnabled);

            // Channel settings exist only from Android 8, so older devices send just the
            // notifications_enabled flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Returns only this app's channels, in the order the system gives them; that order
                // is kept in the JSON array.
                List<NotificationChannel> channels = notificationManager.getNotificationChannels();

                JSONArray channelOverrides = new JSONArray();

                for (NotificationChannel channel : channels) {

                    // Each channel becomes one object with its id and the user-adjustable
                    // settings, so changes users made to importance, badges, lights, vibration or
                    // lock screen visibility can be seen per channel.
                    JSONObject channelProperties = new JSONObject();

                    channelProperties.put("channel_id", channel.getId());
                    channelProperties.put("can_show_badge", channel.canShowBadge());
                    channelProperties.put("importance", channel.getImportance());
                    channelProperties.put("lock_screen_visibility", channel.getLockscreenVisibility());
                    channelProperties.put("should_show_lights", channel.shouldShowLights());
                    channelProperties.put("should_vibrate", channel.shouldVibrate());

                    channelOverrides.put(channelProperties);
                }

                properties.put("channels", channelOverrides);
            }

        } catch (JSONException e) {
            // Swallow
        }

        // The event is sent even when a put threw JSONException, so properties may hold only the
        // fields written before the failure; the event number is passed through as it stands.
        TrackingHelper.getInstance().trackEvent(80, properties);
    }

    /**
     * Creates the notification channels of the application.
     *
     * @param context
     *            The context in which this helper is used.
     * @param push
     *            true to create the channels even if they already exist.
     */
    public static void createChannels(final Context context, final boolean push) {

        // API-26 introduces notification channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // A local manager is fetched so this static method needs only a context and does not
            // depend on an instance field.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels with the old ids show that an earlier channel set exists.
            boolean migrationNeeded = (null != notificationManager.getNotificationChannel("com.f-secure.safe.notification.channel.default")) || (null != notificationManager
                    .getNotificationChannel("com.telteno.z.safe.notification.channel.010.harmful_items"));

            // Remove all channels of the earlier set before the new ones are created.
            if (migrationNeeded) {
                // Every channel of the app is deleted, including any that already carry a new id;
                // since that removes the family rules service channel too, the check below always
                // triggers a full re-creation after a migration. Example: a device with only an
                // old default channel gets migrationNeeded true, loses that channel, and then
                // receives the whole new set.
                for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
                    notificationManager.deleteNotificationChannel(channel.getId());
                }
            }

            // Create the channels when they are missing or when forced.
            if ((null == notificationManager.getNotificationChannel("com.telteno.z2.nc.020.family_rules_service")) || push) {

                // One variable is reused for every channel; each block below assigns a fresh
                // NotificationChannel before handing it to the manager.
                NotificationChannel channel = null;

                // The first channel's id comes from a string resource, while every later id is a
                // literal; createStringResourceContent and createTitledContent read the same
                // resource so their content lands on this channel.
                String channelId = context.getString(R.string.ultralight_notification_channel_id);
                String channelName = context.getString(2131755510);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Importance.Low keeps actual notifications from making noise, but the status bar icon is still visible.
                    channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                    // Badges stay off on every channel created here except the subscription
                    // channel.
                    channel.setShowBadge(false);
                }

                // Create the channel.
                notificationManager.createNotificationChannel(channel);

                // createNotificationChannel on an id that already exists updates its name but
                // leaves the importance the user may have changed, so calling with push true
                // refreshes names rather than resetting behaviour.
                channelId = "com.telteno.z2.nc.010.harmful_items";
                channelName = context.getString(2131755505);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Important ad-hoc notifications should have default importance.
                    channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setShowBadge(false);
                }

                // Create the channel.
                notificationManager.createNotificationChannel(channel);

                // This id is the marker tested above; because it is created third, a run that
                // stops before reaching it is repeated in full the next time.
                channelId = "com.telteno.z2.nc.020.family_rules_service";
                channelName = context.getString(2131755503);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Importance.Low keeps actual notifications from making noise, but the status bar icon is still visible.
                    channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                }

                // Create the channel.
                notificationManager.createNotificationChannel(channel);

                channelId = "com.telteno.z2.nc.030.family_rules_alerts";
                channelName = context.getString(2131755502);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Important family rule notifications can come in with sound and vibration.
                    channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setShowBadge(false);
                }

                // Create the channel.
                notificationManager.createNotificationChannel(channel);

                channelId = "com.telteno.z2.nc.040.installed_app_safe";
                channelName = context.getString(2131755511);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Importance.Low keeps actual notifications from making noise, but the status bar icon is still visible.
                    channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                }

                // Create the channel.
                notificationManager.createNotificationChannel(channel);

                // If we have finder feature in the app.
                ProtectionFeature finder = ProtectionFeature.FINDER;
                // The finder channel is created only when either resource flag of the FINDER
                // feature is true; with both false no channel with this id exists.
                if (context.getResources().getBoolean(finder.enabledResId) || context.getResources().getBoolean(finder.secondaryResId)) {
                    channelId = "com.telteno.z2.nc.050.finder";
                    // The channel name is formatted with a fixed feature name as its argument.
                    channelName = context.getString(2131755504, "Finder");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Importance.Low keeps actual notifications from making noise, but the status bar icon is still visible.
                        channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                        channel.setShowBadge(false);
                    }

                    // Create the channel.
                    notificationManager.createNotificationChannel(channel);
                }

                channelId = "com.telteno.z2.nc.060.browsing";
                channelName = context.getString(2131755501);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Importance.Low keeps actual notifications from making noise, but the status bar icon is still visible.
                    channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                }

                // Create the channel.
                notificationManager.createNotificationChannel(channel);

                MobileSecurityApplication.getInstance();

                channelId = "com.telteno.z2.nc.080.banking";
                channelName = context.getString(2131755500);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Importance.Low keeps actual notifications from making noise, but the status bar icon is still visible.
                    channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                }

                // Create the channel.
                notificationManager.createNotificationChannel(channel);

                channelId = "com.telteno.z2.nc.090.lifecycle";
                channelName = context.getString(2131755508);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Importance.Low keeps actual notifications from making noise, but the status bar icon is still visible.
                    channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                }

                // Create the channel.
                notificationManager.createNotificationChannel(channel);

                channelId = "com.telteno.z2.nc.100.subscription";
                channelName = context.getString(2131755509);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Importance.Low keeps actual notifications from making noise, but the status bar icon is still visible.
                    channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                    // The only channel here that allows a launcher badge, so subscription notices
                    // can mark the app icon.
                    channel.setShowBadge(true);
                }

                // Create the channel.
                notificationManager.createNotificationChannel(channel);

                channelId = "com.telteno.z2.nc.110.important_alerts";
                channelName = context.getString(2131755506);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Importance.High lets these alerts make noise and peek on the screen.
                    channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                    channel.setShowBadge(false);
                }

                // Create the channel.
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    
    /**
     * Get channel for specified notification.
     * @param notification for which notification
     * @return channel to be used or null if none
     */
    public static String channelIdFor(FsmsNotification notification) {
        // Switching on a null enum throws NullPointerException, so notification must not be null;
        // only these five values map to a channel.
        switch (notification) {
            case SHOW_IN_APP_PUSH_NOTIFICATION:
                return "com.telteno.z2.nc.090.lifecycle";
            case SHOW_WIFI_WARN_NOTIFICATION:
                return "com.telteno.z2.nc.070.wifi";
            case SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION:
                return "com.telteno.z2.nc.040.installed_app_safe";
            case SHOW_TRUSTED_BANKING_SITE_NOTIFICATION:
                return "com.telteno.z2.nc.080.banking";
            case SHOW_BROWSER_ENFORCEMENT_NOTIFICATION:
                return "com.telteno.z2.nc.060.browsing";
        }

        // Any other value gets null, leaving the caller to choose a channel or none.
        return null;
    }

	/**
	 * Shows the notification of the given type.
	 *
	 * @param type The notification type.
	 * @param args Optional arguments that resolve to the notification.
	 * @return true if a notification was shown.
	 */
    public final boolean show(final int type, final Object... args) {

        boolean notificationHasBeenShown = false;

        // Null comes back for types createContent does not handle and for builders whose context
        // or argument-count checks fail.
        NotificationInfo notification = createContent(type, args);

        // Check if type is something that shouldn't be shown.
        if (null == notification) {
            notificationHasBeenShown = false;
        } else {
            // This type has its own icon.
            if (type == -5) {
                // Set after createContent so this icon wins over whatever the builder left in the
                // content.
                notification.icon = 2131165533;
            }

            // Avoid an empty title.
            if (null == notification.summary || 0 == notification.summary.length()) {
                // Alert types whose case assigns no title and push messages without a title end up
                // here, so the notification never shows an empty heading.
                notification.summary = "Security";
            }

            // The tap target depends on type and arguments and must be set before building, since
            // buildNotification copies it into the builder.
            notification.contentIntent = NotificationIntents.createPendingIntent(context, type, args);

            // Must run before buildNotification because the priority it stores in category is read
            // there.
            applyChannelFlags(notification, type);

            Notification note = buildNotification(notification);
            // The assignment replaces, rather than merges with, any flags the builder computed, so
            // only the severity from applyChannelFlags remains. Example: type -9 ends with 50,
            // that is NO_CLEAR (32) plus AUTO_CANCEL (16) plus ONGOING_EVENT (2).
            note.flags = notification.severity;

            // The type doubles as the notification id, so showing the same type again updates the
            // earlier notification instead of adding a second one.
            notificationManager.notify(type, note);
            notificationHasBeenShown = true;
        }

        return notificationHasBeenShown;
    }

    /**
     * This is the one and only notification builder.
     *
     * @param content
     *            The notification content.
     *
     * @return The notification that can be used to display a notification.
     */
    public final Notification buildNotification(final NotificationInfo content) {

        // Start the notification builder.
        NotificationCompat.Builder noteBuilder = new NotificationCompat.Builder(context, content.title);

        // The builder needs a small icon for the notification to post.
        noteBuilder.setSmallIcon(content.icon);

        // Set the rest of the parameters.
        noteBuilder.setTicker(content.detail);
        noteBuilder.setContentIntent(content.contentIntent);
        noteBuilder.setContentTitle(content.summary);
        noteBuilder.setContentText(content.text);
        // Timestamp is the moment of building, not the moment the underlying event happened.
        noteBuilder.setWhen(System.currentTimeMillis());

        // The category field holds a compat priority value; on Android 8 and later the channel
        // importance decides instead.
        noteBuilder.setPriority(content.category);

        // -1 turns on every default bit, meaning sound, vibration and lights, which matters only
        // before Android 8 where channels do not exist.
        noteBuilder.setDefaults(-1);

        // Add optional expanded text.
        if (null != content.ticker) {
            // The ticker field becomes the expanded big text, while detail went to setTicker
            // above; the two names are crossed relative to the builder calls.
            noteBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(content.ticker));
        }

        // Important alerts get the highest priority.
        if (content.title.equals("com.telteno.z2.nc.110.important_alerts")) {
            // 2 is the top of the compat priority range -2 to 2 and overrides the value set
            // earlier; group alert behaviour 2 lets only children of a group alert.
            noteBuilder.setPriority(2);
            noteBuilder.setGroupAlertBehavior(2);
        }

        // Add optional actions.
        for (NotificationCompat.Action addAction : content.events) {
            // Actions are added in list order; the events list must not be null.
            noteBuilder.addAction(addAction);
        }

        return noteBuilder.build();
    }

    /**
     * Resolve the flags and priority of a notification based on its type.
     *
     * @param content
     *            The content.
     * @param type
     *            The notification type.
     */
    private static void applyChannelFlags(final NotificationInfo content, final int type) {

        // Types without a case here fall to default, which also raises priority.
        switch (type) {
            case -51:
            case -50:
            case -49: {
                // NO_CLEAR alone keeps these from being removed by clear-all and from disappearing
                // on tap; priority keeps whatever the content already had.
                content.severity = Notification.FLAG_NO_CLEAR;
                break;
            }
            case -47:
            case -5: {
                // NO_CLEAR plus AUTO_CANCEL gives 48: the notice survives clear-all yet goes away
                // once tapped, and priority is raised to high.
                content.severity = Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL;
                content.category = Notification.PRIORITY_HIGH;
                break;
            }
            case -41:
            case -30:
            case -27:
            case -10:
            case -7: {
                // These cancel on tap and keep the priority the content already had.
                content.severity = Notification.FLAG_AUTO_CANCEL;
                break;
            }
            case -18: {
                // INSISTENT repeats the sound until the notification is opened or cancelled.
                content.severity = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
                break;
            }
            case -14:
            case -13: {
                // Ongoing without AUTO_CANCEL, so the entry stays until it is cancelled in code.
                content.severity = Notification.FLAG_ONGOING_EVENT;
                break;
            }
            case -9:
            case -6: {
                // Example: 32 plus 16 plus 2 gives 50, an ongoing entry that clear-all leaves
                // alone but a tap removes.
                content.severity = Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
                break;
            }
            default: {
                // Covers every other type, including the alert types -53, -46, -45, -44 and -23.
                content.severity = Notification.FLAG_AUTO_CANCEL;
                content.category = Notification.PRIORITY_HIGH;
                break;
            }
        }
    }

    /**
     * Create a notification content from raw notification data.
     *
     * @param type the notification type.
     * @param args the arguments that further define the notification.
     *
     * @return The notification content, or null if nothing should be shown.
     */
    public final NotificationInfo createContent(final int type, final Object... args) {

        NotificationInfo content = null;

        // The grouped alert types share createAlertContent, which switches on type again to choose
        // title, text and channel.
        switch (type) {
            case -53:
            case -47:
            case -46:
            case -45:
            case -44:
            case -23:
                content = createAlertContent(type, args);
                break;
            case -52:
                content = createUpdateContent();
                break;
            case -51:
                content = createRegisterFailedContent();
                break;
            case -50:
                content = createProductNoticeContent();
                break;
            case -49:
                content = createSubscriptionWarningContent();
                break;
            case -48:
                content = createPushContent(args);
                break;
            case -43:
                content = createSupportNoticeContent();
                break;
            case -42:
                content = createCatalogContent();
                break;
            case -41:
                content = createBankingContent();
                break;
            case -33:
                content = createRenewalReminderContent();
                break;
            case -32:
                content = createRenewalContent();
                break;
            case -31:
                content = createTrialContent();
                break;
            case -30:
                content = createAppNoticeContent();
                break;
            case -29:
                content = createFinderContent(args);
                break;
            case -27:
                content = createTitledContent();
                break;
            case -26:
                // The result is dereferenced at once; with no arguments it is non-null whenever
                // context is non-null, so a null context throws here.
                content = createStringResourceContent(2131755242, new Object[0]);

                // Use the installed app channel.
                content.title = "com.telteno.z2.nc.040.installed_app_safe";
                break;
            case -25:
                content = createStringResourceContent(2131755651, new Object[0]);
                break;
            case -24:
                content = createStringResourceContent(2131755655, new Object[0]);
                break;
            case -22:
                content = createSubscriptionExpiryContent();
                break;
            case -20:
                content = createActivationContent();
                break;
            case -19:
                content = createProductContent();
                break;
            case -18:
                content = createTextPairContent(args);
                break;
            case -15:
                content = createLifecycleNoticeContent();
                break;
            case -14:
            case -13:
                content = createBrowserContent(type);
                break;
            case -12:
                content = createStringResourceContent(2131755430, args);
                break;
            case -11:
                content = createStringResourceContent(2131755472, new Object[0]);
                break;
            case -10:
                // Types -10 and -7 build the same text and channel, but as separate ids they can
                // be shown at the same time.
                content = createStringResourceContent(2131755338, args);

                // Use the installed app channel.
                content.title = "com.telteno.z2.nc.040.installed_app_safe";
                break;
            case -9:
                // An ongoing type (see applyChannelFlags) built from a resource with no arguments.
                content = createStringResourceContent(2131755646, new Object[0]);
                break;
            case -8:
                content = createStringResourceContent(2131755753, args);
                break;
            case -7:
                content = createStringResourceContent(2131755338, args);

                // Use the installed app channel.
                content.title = "com.telteno.z2.nc.040.installed_app_safe";
                break;
            case -6:
                content = createStringResourceContent(2131755643, args);
                break;
            case -5:
                content = createStringResourceContent(2131755428, new Object[0]);

                // Use the harmful items channel.
                content.title = "com.telteno.z2.nc.010.harmful_items";
                break;
            case -4:
                // Needs exactly one argument; anything else yields null and nothing is shown.
                content = createSingleArgContent(args);
                break;
            case -3:
                // Needs exactly two arguments, the second an Integer.
                content = createPairContent(args);
                break;
            case -2:
                content = createSubscriptionStatusContent();
                break;
            default:
                // Unknown types keep content null so show returns false.
                break;
        }

        return content;
    }

    private String appendActivationHint(String message) {
        // Reloads the stored state so isActivated reflects the latest saved value.
        ActivationState.loadState();

        // The first resource is chosen when the device is activated or a non-empty activation code
        // is stored, the second otherwise; both are formatted with a fixed product name.
        String hint = context.getString(ActivationState.isActivated() ? 2131755621
                : (!TextUtils.isEmpty(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE)) ? 2131755621
                : 2131755628), "My Multi-Device Security");

        // Example: message "Expired" and hint "Renew" give "Expired\n\nRenew", a blank line
        // between them.
        return String.format("%s\n\n%s", message, hint);
    }

    private NotificationInfo createActivationContent() {
        NotificationInfo content = null;

        // A null context leaves content null, so show reports nothing shown.
        if (null != context) {
            NotificationManagerCompat status = NotificationManagerCompat.from(context);

            // Decides whether the activation screen must be opened directly, because a
            // notification would not be seen.
            boolean canBeLaunched = status.areNotificationsEnabled();

            // Launch the activation screen once while notifications are disabled.
            if (!canBeLaunched && 0 == ApplicationSettings.getInstance().getInt(ApplicationSettings.Key.UI_LAUNCHED_ON_EXPIRATION_COUNT)) {
                // Opens the activation screen directly only while notifications are off and the
                // stored counter is still 0.
                Intent activationIntent = NotificationIntents.createActivationIntent(context);
                // NEW_TASK is required when starting an activity from a context that may not be an
                // activity.
                activationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(activationIntent);

                ApplicationSettings helper = ApplicationSettings.getInstance();
                // Stores 1 so the screen opens at most once; the counter is written as a
                // serialized string but read back through getInt.
                helper.setString(ApplicationSettings.Key.UI_LAUNCHED_ON_EXPIRATION_COUNT, helper.serializer.serialize(Integer.valueOf(1), int.class));
            }

            String detail = context.getString(2131755670);

            content = new NotificationInfo();
            content.detail = detail;
            content.summary = "Northwind Home Guard";

            ActivationState.loadState();

            String description = "https://portal.example/activate/v2/".isEmpty() ? context.getString(2131755664)
                    : context.getString(2131755622);

            // Using reactivation hints here, if applicable.
            String ticker = null;

            if (!"https://portal.example/activate/v2/".isEmpty()) {
                ticker = appendActivationHint(description);
            }

            // The short description is the collapsed text, while the version with the activation
            // hint becomes the expanded big text.
            content.text = description;
            content.ticker = ticker;
            content.title = "com.telteno.z2.nc.100.subscription";
        }

        return content;
    }

    private NotificationInfo createSubscriptionStatusContent() {

        ServiceStateInfo deviceLimitStatus = DeviceLimitState.getInstance().buildStatus();

        // The value from getDaysLeft, narrowed to int, picks the wording below.
        int numDevices = (int) deviceLimitStatus.getDaysLeft();

        String detail = context.getString(2131755670);

        String ticker = null;

        String description;

        ActivationState.loadState();

        boolean reactivationNeeded = !"https://portal.example/activate/v2/".isEmpty();

        if (!reactivationNeeded) {

            // Zero and one have their own strings; any other value goes into a counted string.
            // Example: 4 formats the third resource with 4.
            if (0 == numDevices) {
                description = context.getString(2131755668);
            } else if (1 == numDevices) {
                description = context.getString(2131755669);
            } else {
                description = context.getString(2131755667, numDevices);
            }
        }

        else {

            if (0 == numDevices) {
                description = context.getString(2131755624);
            } else if (1 == numDevices) {
                description = context.getString(2131755625);
            } else {
                description = context.getString(2131755623, numDevices);
            }

            // Only this branch adds the activation hint, so in the other branch ticker stays null
            // and no expanded text is set.
            ticker = appendActivationHint(description);
        }

        // Unlike most builders this one does not check context, which was already used above and
        // so must be non-null.
        NotificationInfo content = new NotificationInfo();
        content.detail = detail;
        content.summary = "Northwind Home Guard";
        content.text = description;
        content.ticker = ticker;
        content.title = "com.telteno.z2.nc.100.subscription";
        return content;
    }

    private NotificationInfo createPairContent(final Object... args) {
        NotificationInfo content = null;

        // Exactly two arguments are required; any other count returns null.
        if ((null != context) && (2 == args.length)) {
            String detail = context.getString(2131755695);

            // args[1] must be an Integer or a ClassCastException is thrown; args[0] is passed
            // through as a format argument.
            String description = context.getString(2131755494, args[0], (Integer) args[1]);

            content = new NotificationInfo();
            content.detail = detail;
            content.summary = "Northwind Home Guard";
            content.text = description;
            content.title = "com.telteno.z2.nc.090.lifecycle";
        }

        return content;
    }

    private NotificationInfo createSingleArgContent(final Object... args) {
        NotificationInfo content = null;

        // Exactly one argument is required; it fills the single slot in the resource string.
        if ((null != context) && (1 == args.length)) {
            String detail = context.getString(2131755695);

            String description = context.getString(2131755495, args[0]);

            content = new NotificationInfo();
            content.detail = detail;
            content.summary = "Northwind Home Guard";
            content.text = description;
            content.title = "com.telteno.z2.nc.090.lifecycle";
        }

        return content;
    }

    private NotificationInfo createStringResourceContent(final int stringResourceIndex, final Object... args) {
        NotificationInfo content = null;

        // True when context is non-null and there are zero or one arguments; two or more arguments
        // give null.
        if ((null != context) && (0 == args.length) || ((null != context) && (1 == args.length))) {
            // With one argument the resource is formatted with args[0]; with none it is read as
            // plain text.
            String insertable = 0 == args.length ? context.getString(stringResourceIndex) : context.getString(stringResourceIndex, args[0]);

            content = new NotificationInfo();
            content.detail = insertable;
            content.summary = "Northwind Home Guard";
            content.text = insertable;
            // Posts on the channel whose id comes from the same resource as the first channel in
            // createChannels; some callers in createContent overwrite it.
            content.title = context.getString(R.string.ultralight_notification_channel_id);
        }

        return content;
    }

    private NotificationInfo createTitledContent() {
        NotificationInfo content = null;

        if (null != context) {
            content = new NotificationInfo();
            // The same string serves as both ticker and body text.
            content.detail = context.getString(2131755378);
            content.summary = "Northwind Home Guard";
            content.text = context.getString(2131755378);
            content.title = context.getString(R.string.ultralight_notification_channel_id);
        }

        return content;
    }

    private NotificationInfo createFinderContent(final Object... args) {
        NotificationInfo content = null;

        if ((null != context) && (1 == args.length)) {
            content = new NotificationInfo();
            content.detail = context.getString(2131755456);
            content.summary = "Northwind Home Guard";
            // args[0] must be a String; the caller's text is shown as is.
            content.text = (String) args[0];
            content.title = "com.telteno.z2.nc.050.finder";
        }

        return content;
    }

    private NotificationInfo createAppNoticeContent() {
        NotificationInfo content = null;

        if (null != context) {
            content = new NotificationInfo();
            content.detail = context.getString(2131755673);
            content.summary = "Northwind Home Guard";
            content.text = context.getString(2131755673);
            content.title = "com.telteno.z2.nc.090.lifecycle";
        }

        return content;
    }

    private NotificationInfo createBrowserContent(final int type) {
        NotificationInfo content = null;

        if (null != context) {
            // Type -13 takes the first resource, every other type passed here the second; both are
            // formatted with a fixed browser name.
            int notificationId = type == -13 ? 2131755173
                    : 2131755172;

            // No ticker is set for browser notices.
            String detail = null;

            String description = context.getString(notificationId, "Safe Browser");

            content = new NotificationInfo();
            content.detail = detail;
            content.summary = "Northwind Home Guard";
            content.text = description;
            content.title = "com.telteno.z2.nc.060.browsing";
        }

        return content;
    }

    private NotificationInfo createLifecycleNoticeContent() {
        NotificationInfo content = null;

        if (null != context) {
            String description = context.getString(2131755568);

            content = new NotificationInfo();
            // The fixed product name fills both ticker and heading; only the body comes from a
            // resource.
            content.detail = "Northwind Home Guard";
            content.summary = "Northwind Home Guard";
            content.text = description;
            content.title = "com.telteno.z2.nc.090.lifecycle";
        }

        return content;
    }

    private NotificationInfo createProductContent() {
        NotificationInfo content = null;

        if (null != context) {

            String detail = context.getString(2131755421);

            ActivationState.loadState();

            String description = context.getString(2131755203);

            content = new NotificationInfo();
            content.detail = detail;
            content.summary = "Northwind Home Guard";
            content.text = description;
            content.title = "com.telteno.z2.nc.090.lifecycle";
        }

        return content;
    }

    private NotificationInfo createSubscriptionExpiryContent() {
        NotificationInfo content = null;

        if (null != context) {
            String detail = "Northwind Home Guard";

            // The product name is inserted into the resource as its format argument.
            String description = context.getString(2131755569, "Northwind Home Guard");

            content = new NotificationInfo();
            content.detail = detail;
            content.summary = "Northwind Home Guard";
            content.text = description;
            content.title = "com.telteno.z2.nc.100.subscription";
        }

        return content;
    }

    private NotificationInfo createTrialContent() {
        NotificationInfo content = null;

        if (null != context) {
            // Trial and renewal-reminder notices share this ticker resource but differ in body
            // text.
            String detail = context.getString(2131755403);

            String description = context.getString(2131755402);

            content = new NotificationInfo();
            content.detail = detail;
            content.summary = "Northwind Home Guard";
            content.text = description;
            content.title = "com.telteno.z2.nc.100.subscription";
        }

        return content;
    }

    private NotificationInfo createRenewalContent() {
        NotificationInfo content = null;

        if (null != context) {
            String detail = context.getString(2131755405);

            String description = context.getString(2131755404);

            content = new NotificationInfo();
            content.detail = detail;
            content.summary = "Northwind Home Guard";
            content.text = description;
            content.title = "com.telteno.z2.nc.100.subscription";
        }

        return content;
    }

    private NotificationInfo createRenewalReminderContent() {
        NotificationInfo content = null;

        if (null != context) {
            String detail = context.getString(2131755403);

            String description = context.getString(2131755406);

            content = new NotificationInfo();
            content.detail = detail;
            content.summary = "Northwind Home Guard";
            content.text = description;
            content.title = "com.telteno.z2.nc.100.subscription";
        }

        return content;
    }

    private NotificationInfo createBankingContent() {
        NotificationInfo content = null;

        if (null != context) {
            // One string serves as both ticker and body.
            String description = context.getString(2131755164);

            content = new NotificationInfo();
            content.detail = description;
            content.summary = "Northwind Home Guard";
            content.text = description;
            content.title = "com.telteno.z2.nc.080.banking";
        }

        return content;
    }

    private NotificationInfo createTextPairContent(final Object... args) {
        NotificationInfo content = null;

        // Exactly two arguments are required; args[0] must be a String and supplies both ticker
        // and body, with the heading fixed to "Security".
        if ((null != context) && (2 == args.length)) {
            content = new NotificationInfo();
            content.detail = (String) args[0];
            content.summary = "Security";

            content.text = (String) args[0];
            content.title = "com.telteno.z2.nc.090.lifecycle";
        }

        return content;
    }

    private NotificationInfo createAlertContent(final int type, final Object... args) {
        // Content is created up front and always returned, so this builder never yields null;
        // context must be non-null because it is used immediately.
        NotificationInfo content = new NotificationInfo();

        // Default body for cases that do not replace it, namely -46, -44 and -23.
        String description = context.getString(2131755513);

        // Ends up as the heading; when a case leaves it null, show substitutes "Security".
        String title = null;
        String detail = null;
        String notificationChannel = null;

        switch (type) {
            case -53: {
                detail = context.getString(2131755536);
                // The detail text doubles as heading, and the null description leaves both body
                // and big text empty.
                description = null;
                notificationChannel = "com.telteno.z2.nc.110.important_alerts";
                title = detail;

                break;
            }
            case -47: {
                title = context.getString(2131755565);

                ActivationState.loadState();

                // Two resources are possible here; the choice depends on a fixed string test after
                // the activation state is reloaded.
                description = !"https://%1$s.gateway.example/cosmos/client-api/v3/clients/me/products/default".isEmpty()
                        ? context.getString(2131755323) : context.getString(2131755564);

                notificationChannel = "com.telteno.z2.nc.030.family_rules_alerts";

                break;
            }
            case -46: {
                title = context.getString(2131755514);

                notificationChannel = "com.telteno.z2.nc.090.lifecycle";

                break;
            }
            case -45: {
                // The signed-in flag picks the heading now and, below, the family of
                // time-remaining strings.
                boolean accountBound = ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);

                if (accountBound) {
                    title = context.getString(2131755284);
                } else {
                    title = context.getString(2131755539);
                }

                // args must have at least five entries in RuleAlertField ordinal order: an Integer
                // of milliseconds, then Booleans and a String; a short array, wrong type or null
                // Boolean throws.
                int remainingTime = (Integer) args[RuleAlertField.TIME_REMAINING.ordinal()];

                boolean timeLimitsEnabled = (Boolean) args[RuleAlertField.IS_TIME_LIMITS_ENABLED.ordinal()];

                boolean bedTimeEnabled = (Boolean) args[RuleAlertField.IS_BED_TIME.ordinal()];

                boolean dailyLimitEnabled = (Boolean) args[RuleAlertField.IS_DAILY_LIMIT_ENABLED.ordinal()];

                // The bedtime message needs the account flag as well; an unbound device with
                // bedtime on falls through to the checks below.
                if (accountBound && timeLimitsEnabled && bedTimeEnabled) {

                    // Bedtime: tell when it ends.
                    String tomorrowStartsAt = (String) args[RuleAlertField.END_TIME_OF_BED_TIME.ordinal()];

                    // The stored bedtime end string is inserted as is.
                    description = context.getString(2131755282, tomorrowStartsAt);

                    notificationChannel = "com.telteno.z2.nc.030.family_rules_alerts";

                } else if (timeLimitsEnabled && dailyLimitEnabled && remainingTime > 0) {

                    // Split the remaining milliseconds into hours and minutes.
                    int minutes = remainingTime / 60000;
                    // Example: 5,400,000 ms gives 90 minutes, so 1 hour and 30 minutes and the
                    // combined string; 3,600,000 ms gives 1 hour and 0 minutes and the hours-only
                    // string; 1,500,000 ms gives 0 hours and the minutes-only string.
                    int hours = minutes / 60;
                    minutes -= hours * 60;

                    if (accountBound) {

                        // No hours means just minutes.
                        if (0 == hours) {
                            description = context.getString(2131755286, minutes);
                        }

                        // No minutes means just hours.
                        else if (0 == minutes) {
                            description = context.getString(2131755285, hours);
                        }

                        // Full expansion supported here.
                        else {
                            description = context.getString(2131755283, hours, minutes);
                        }

                        // Both wording families post on the service channel, whose low importance
                        // keeps the countdown quiet.
                        notificationChannel = "com.telteno.z2.nc.020.family_rules_service";

                    } else {

                        // No hours means just minutes.
                        if (0 == hours) {
                            description = context.getString(2131755738, minutes);
                        }

                        // No minutes means just hours.
                        else if (0 == minutes) {
                            description = context.getString(2131755737, hours);
                        }

                        // Full expansion supported here.
                        else {
                            description = context.getString(2131755736, hours, minutes);
                        }

                        notificationChannel = "com.telteno.z2.nc.020.family_rules_service";
                    }
                } else {

                    ActivationState.loadState();

                    // Reached when limits are off, the daily limit is off, or no time remains; the
                    // add-time action is offered only when the string test passes, limits are on
                    // and time is used up.
                    if ("https://%1$s.gateway.example/cosmos/client-api/v3/clients/me/products/default".isEmpty() && timeLimitsEnabled && remainingTime <= 0) {

                        // Offer to ask for more time after the password check.
                        Intent intent = new Intent(context, PasswordVerificationActivity.class);
                        // CLEAR_TOP brings back an existing password screen instead of stacking
                        // another; NEW_TASK is needed to start it from this context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                        // The extra tells the password screen that the user asked for more time.
                        intent.putExtra("com.telteno.activitymonitor.extra.EXTRA_ADD_ADHOC_TIME_REQUESTED", true);

                        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent matching this one,
                        // so action buttons on older notices of this kind stop working.
                        PendingIntent addExtraAdhocTimePendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                        description = context.getString(2131755735);

                        // The action label and icon come from resources; the action is added to
                        // content.events, which buildNotification turns into a button.
                        NotificationCompat.Action addMoreTimeEvent = new NotificationCompat.Action(2131165354, context.getText(2131755728), addExtraAdhocTimePendingIntent);

                        content.events.add(addMoreTimeEvent);

                        notificationChannel = "com.telteno.z2.nc.030.family_rules_alerts";
                    } else {
                        // Without the action the notice posts quietly on the service channel with
                        // the default body.
                        notificationChannel = "com.telteno.z2.nc.020.family_rules_service";
                    }

                }

                break;
            }
            case -44: {
                // The action opens the application details settings.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // The package URI points the settings screen at this app's own details page.
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));

                // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier matching intent, so
                // only the latest button stays live.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                NotificationCompat.Action permissionSettings = new NotificationCompat.Action(2131165545,
                        context.getText(2131755499), contentIntent);

                content.events.add(permissionSettings);

                title = context.getString(2131755336);

                // The permission-settings notice posts on the browsing channel.
                notificationChannel = "com.telteno.z2.nc.060.browsing";

                break;
            }
            case -23: {
                title = context.getString(2131755388);

                ActivationState.loadState();

                if (!"https://portal.example/iframe/-sso/portal/".isEmpty()) {
                    notificationChannel = "com.telteno.z2.nc.050.finder";
                } else {
                    notificationChannel = "com.telteno.z2.nc.020.family_rules_service";
                }

                break;
            }
            default: {
                break;
            }
        }

        // Shared assignment for every case: the case's title becomes the heading and its
        // description the body.
        content.summary = title;
        content.text = description;

        // The same description becomes the expanded big text; for -53 both are null, so no big
        // text style is added.
        content.ticker = description;

        // NotificationInfo.title carries the channel id, not visible text. buildNotification
        // passes it to the builder as the channel and compares it against the important alerts id.
        content.title = notificationChannel;
        content.detail = detail;

        return content;
    }

    private NotificationInfo createCatalogContent() {
        NotificationInfo content = null;

        if (null != context) {
            String description = context.getString(2131755661);

            content = new NotificationInfo();
            // No ticker is set for this notice.
            content.detail = null;
            content.summary = "Northwind Home Guard";
            content.text = description;
            content.title = "com.telteno.z2.nc.090.lifecycle";
        }

        return content;
    }

    private NotificationInfo createSupportNoticeContent() {
        NotificationInfo content = null;

        if (null != context) {
            String detail = null;

            // A fixed "Security" label fills the resource's format slot.
            String description = context.getString(2131755519, "Security");

            content = new NotificationInfo();
            content.detail = detail;
            content.summary = "Northwind Home Guard";
            content.text = description;
            content.title = "com.telteno.z2.nc.100.subscription";
        }

        return content;
    }

    private NotificationInfo createPushContent(final Object... args) {
        NotificationInfo content = null;

        // Exactly two arguments are required, and args[0] must be a PushNotificationMessage; the
        // notice's own title and body are shown as sent.
        if ((null != context) && (2 == args.length)) {

            PushNotificationMessage message = (PushNotificationMessage) args[0];

            content = new NotificationInfo();
            // An empty or null message title is replaced by "Security" in show.
            content.summary = message.title;
            content.text = message.body;
            content.title = "com.telteno.z2.nc.090.lifecycle";
        }

        return content;
    }

    private NotificationInfo createSubscriptionWarningContent() {
        NotificationInfo content = null;

        if (null != context) {
            String detail = null;

            String description = context.getString(2131755626);

            content = new NotificationInfo();
            content.detail = detail;
            // The heading is formatted with the "Security" label, while the body is a plain
            // resource.
            content.summary = context.getString(2131755627, "Security");
            content.text = description;
            content.title = "com.telteno.z2.nc.100.subscription";
        }

        return content;
    }

    private NotificationInfo createProductNoticeContent() {
        NotificationInfo content = null;

        if (null != context) {
            content = new NotificationInfo();
            content.detail = null;
            content.summary = "Northwind Home Guard";
            content.text = context.getString(2131755376, "Northwind Home Guard");
            content.title = "com.telteno.z2.nc.090.lifecycle";
        }

        return content;
    }

    private NotificationInfo createUpdateContent() {
        NotificationInfo content = null;

        if (null != context) {
            String title = context.getString(2131755144);

            String description = context.getString(2131755142, "Northwind Home Guard");

            content = new NotificationInfo();
            content.detail = null;
            content.summary = title;
            // Only ticker is set here, so the collapsed view has no body text and the description
            // appears only as expanded big text.
            content.ticker = description;
            content.title = "com.telteno.z2.nc.090.lifecycle";
        }

        return content;
    }

    private NotificationInfo createRegisterFailedContent() {
        NotificationInfo content = null;

        if (null != context) {
            content = new NotificationInfo();
            content.detail = null;
            // Both heading and body come from resources; the body inserts the product name.
            content.summary = context.getString(2131755447);
            content.text = context.getString(2131755451, "Northwind Home Guard");
            content.title = "com.telteno.z2.nc.090.lifecycle";
        }

        return content;
    }
}

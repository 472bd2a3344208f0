/*
 * Manages one ongoing notification, id 342424, shared by scan requests and the service's
 * foreground mode. show and hide keep a count of open scan requests, with each show posting the
 * scanning text. startForeground posts the app label only when no scan is showing, and the last
 * hide either swaps back to that label or clears the notification. All four do nothing when the
 * ULSETT_z33 setting is true. The constructor looks up optional resources by name, falling back to
 * empty text, no colour and an empty channel id, and on API 26+ deletes two old channels unless
 * one of them is in use.
 */
package app.scan;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.telteno.ms.frontier.sa2.R;
import com.telteno.ufo.SettingException;
import com.telteno.ufo.UltraLightServiceBase;

public final class ScanNotifier {
    public Context context;
    public UltraLightServiceBase service;
    public Notification notification = null;
    public String channelId;
    public NotificationCompat.Builder builder;
    public boolean foreground;
    public Intent launchIntent;
    private int iconResId;
    private String scanningText;
    public String appLabel;
    private int activeCount;
    private final int colorResId;

    public ScanNotifier(Context context, UltraLightServiceBase service) {
        this.context = context;
        this.iconResId = R.drawable.ultralight_notification_scanning_icon;
        this.service = service;
        this.activeCount = 0;

        Resources resources = context.getResources();
        // getIdentifier returns 0 when the app defines no such string, hence the fallback to empty
        // text.
        int resId = resources.getIdentifier("ultralight_notification_scanning", "string", context.getPackageName());
        if (resId != 0) {
            this.scanningText = resources.getString(resId);
        }
        else {
            this.scanningText = "";
        }
        // optional notification icon-color definition
        resId = context.getResources().getIdentifier("ultralight_notification_icon_color", "color", context.getPackageName());
        this.colorResId = resId;
        // notification channel id defined by the application resources
        Resources channelResources = context.getResources();
        int channelResId = channelResources.getIdentifier("ultralight_notification_channel_id", "string", context.getPackageName());
        if (channelResId != 0) {
            this.channelId = channelResources.getString(channelResId);
        }
        else {
            this.channelId = "";
        }
        // A single builder is kept, and every buildNotification call sets its fields again before
        // building.
        this.builder = new NotificationCompat.Builder(context, this.channelId);
        //
        // API 26+ specific: notification channel management
        // -- cleanup old channels that might be left hanging around
        //
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // remove com.telteno.ufo channel unless it's the one in use for the notifications
            if (!"com.telteno.ufo".equals(this.channelId)) {
                NotificationManager mNotificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager.getNotificationChannel("com.telteno.ufo") != null) {
                    mNotificationManager.deleteNotificationChannel("com.telteno.ufo");
                }
            }
            // remove com.telteno.ufo.2 channel unless it's the one in use for the notifications
            if (!"com.telteno.ufo.2".equals(this.channelId)) {
                NotificationManager mNotificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager.getNotificationChannel("com.telteno.ufo.2") != null) {
                    mNotificationManager.deleteNotificationChannel("com.telteno.ufo.2");
                }
            }
        }
        this.foreground = false;
        // application label used as the foreground notification title
        PackageItemInfo info = context.getApplicationInfo();
        try {
            if (info.labelRes == 0) {
                // Without a label resource the plain label is used, which may be null; a label
                // resource that cannot be found also leaves appLabel null.
                appLabel = (info.nonLocalizedLabel != null) ? info.nonLocalizedLabel.toString() : null;
            }
            else {
                appLabel = context.getString(info.labelRes);
            }
        }
        catch (Resources.NotFoundException e) {
        }
    }

    public synchronized void show() {
        boolean sendNotification = !Settings2.getInstance().getBoolean("ULSETT_z33");
        if (sendNotification) {
            Notification notification = buildNotification(scanningText, builder);
            // Counted even when the notification is already up, so each show needs a matching hide
            // before it can go away.
            activeCount++;
            service.postNotification(342424, notification);
        }
    }

    // use Foreground service
    public synchronized void startForeground() {
        boolean showNotification = !Settings2.getInstance().getBoolean("ULSETT_z33");
        if (showNotification) {
            // Repeated calls while already in foreground post nothing.
            if (!this.foreground) {
                this.foreground = true;
                // post the application notification only if no "scanning" notification is displayed
                if (activeCount <= 0) {
                    Notification notification = buildNotification(this.appLabel, this.builder);
                    service.postNotification(342424, notification);
                }
            }
        }
    }

    public synchronized void stopForeground() {
        boolean showNotification = !Settings2.getInstance().getBoolean("ULSETT_z33");
        if (showNotification) {
            // Only clears when no scans are open; otherwise the scanning notification stays until
            // the last hide clears it.
            if (this.foreground) {
                this.foreground = false;
                // remove the notification, if there're no active scan show requests
                if (activeCount <= 0) {
                    service.clearNotification();
                }
            }
        }
    }

    /**
     * Sets title, icon, optional colour and the ongoing flag on the given builder and attaches a
     * PendingIntent for the launch intent with request code 0.
     */
    public Notification buildNotification(String title, NotificationCompat.Builder builder) {
        Intent launchIntent = this.getLaunchIntent();
        builder.setContentTitle(title);
        builder.setSmallIcon(this.iconResId);
        // do we have a color definition for the notification icon? (this is optional)
        if (this.colorResId != 0) {
            builder.setColor(getColor());
        }
        builder.setOngoing(true);
        // pending intent that opens the launch intent
        PendingIntent pending = PendingIntent.getActivity(this.context, 0, launchIntent, 268435456 | 67108864);
        builder.setContentIntent(pending);
        return builder.build();
    }

    private int getColor() {
        int icon = 0;
        Resources resources = this.context.getResources();
        try {
            // A colour that cannot be found at runtime yields 0.
            icon = resources.getColor(this.colorResId);
        }
        catch (Resources.NotFoundException e) {
        }
        return icon;
    }

    private Intent getLaunchIntent() {
        // Cached once parsed; when the setting is empty or cannot be read nothing is cached, and
        // the lookup runs again on the next call.
        if (this.launchIntent == null) {
            try {
                String uriSpec = Settings2.getInstance().getString("ULSETT_z16");
                if (!TextUtils.isEmpty(uriSpec)) {
                    this.launchIntent = Intent.parseUri(uriSpec, 0);
                }
            }
            catch (SettingException e) {
            }
            catch (Exception e) {
                // invalid URI stored ~ reset it
                Settings2.getInstance().setString("ULSETT_z16", "");
                // Erasing the stored value stops every later call from failing on the same string.
                this.launchIntent = null;
            }
        }
        boolean isIntentValid = (this.launchIntent != null);
        // An empty Intent is the fallback, so the PendingIntent always gets one.
        Intent intent = (isIntentValid) ? this.launchIntent : new Intent();
        return intent;
    }

    public synchronized void hide() {
        boolean sendNotification = !Settings2.getInstance().getBoolean("ULSETT_z33");
        if (sendNotification) {
            // A hide at zero is ignored, so the count never goes negative.
            boolean isZero = (activeCount <= 0);
            if (!isZero) {
                // With two shows and two hides, the first hide leaves the count at 1 and changes
                // nothing, and the second reaches 0 and acts.
                activeCount--;
            }
            // true only when the last active show request was released now
            isZero = (!isZero && activeCount == 0);
            if (isZero) {
                // foreground must be cleared first because startForeground does nothing while it
                // is set; with the count now 0 it re-posts the app-label notification in place of
                // the scanning one.
                if (this.foreground) {
                    this.foreground = false;
                    this.startForeground();
                }
                else {
                    service.clearNotification();
                }
            }
        }
    }
}

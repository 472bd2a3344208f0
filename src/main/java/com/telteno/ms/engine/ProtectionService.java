/*
 * Static entry points turn requests into start commands or into posts to the main thread. The live
 * instance publishes itself in the volatile running field from onCreate until onDestroy. The
 * shared foregroundWanted flag decides both how send starts the service and, through the intent
 * extra, whether onStartCommand enters or leaves the foreground. On API 26 and up a command
 * outside the foreground ends with stopSelf. Notification building and the inForeground flag
 * belong to the instance and are touched only on the main thread.
 */
package com.telteno.ms.engine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.telteno.ms.R;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.parentalcontrol.ParentalControlSettings;

import app.scan.AppControlDatabase;
import app.scan.DeviceLimitState;
import app.scan.NotificationManagerHelper;
import app.scan.ProtectionFeature;
import app.scan.ProtectionManager;

/**
 * The service that keeps protection running. While protection is on it holds the app in the
 * foreground (required from API 26 for work in the background) with an ongoing notification that
 * tells whether the device is protected, and it starts protection again when the system restarts
 * it after the process was killed. Its static methods are the entry points for the rest of the
 * app; those that reach the running service hand their work to the main thread.
 */
public final class ProtectionService extends Service {
    /**
     * Only ACTION_START leads to a protection check; the other two actions act only through the
     * foreground step, which posts or replaces the notification.
     */
    private static final String ACTION_START = "com.telteno.ms.engine.ProtectionService.START";
    private static final String ACTION_FOREGROUND = "com.telteno.ms.engine.ProtectionService.FOREGROUND";
    private static final String ACTION_REFRESH = "com.telteno.ms.engine.ProtectionService.REFRESH";
    /** Whether the command was sent with startForegroundService, which obliges startForeground. */
    private static final String EXTRA_FOREGROUND = "com.telteno.ms.engine.ProtectionService.EXTRA_FOREGROUND";

    /** Id of the ongoing notification; the ids of NotificationManagerHelper are negative. */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Static, so posts can be made before any instance exists; its runnables run on the same
     * thread as the service callbacks, which keeps inForeground on one thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /** Whether protection wants the service in the foreground; set by setForeground. */
    private static volatile boolean foregroundWanted = false;

    /** The running service, or null. */
    private static volatile ProtectionService running = null;

    /** restoreParentalRules acts once per process. */
    private static boolean parentalRulesRestored = false;

    /**
     * True from startForeground until leaveForeground, so leaving is skipped when there is nothing
     * to leave and updates go only to a notification that is posted.
     */
    private boolean inForeground = false;

    /** Starts the service, or wakes it, so it checks that protection runs. */
    public static void start(Context context) {
        send(context, ACTION_START);
    }

    /**
     * Puts the service into the foreground with its notification, or takes it out again. Called
     * when protection starts on API 26 and up, before its background work begins.
     */
    public static void setForeground(Context context, boolean foreground) {
        // The flag is set before sending, so send and the resulting command both see the new wish.
        foregroundWanted = foreground;
        if (foreground) {
            send(context, ACTION_FOREGROUND);
            return;
        }
        // Leaving needs no command, which the system could refuse while the app is in the
        // background; a service that does not run holds no foreground state anyway.
        final ProtectionService service = running;
        if (service != null) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    service.leaveForeground();
                    if (Build.VERSION.SDK_INT >= 26) {
                        // stopSelf without a start id stops the service even if start commands are
                        // still queued.
                        service.stopSelf();
                    }
                }
            });
        }
    }

    /** Brings the notification up to date after a feature or the licence changed. */
    public static void refresh(Context context) {
        final ProtectionService service = running;
        // With no running service and no foreground wish there is nothing to refresh; the next
        // start builds the notification fresh.
        if (service != null) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    service.updateNotification();
                }
            });
        } else if (foregroundWanted) {
            // The service should be in the foreground but is gone; starting it posts a new
            // notification.
            send(context, ACTION_REFRESH);
        }
    }

    /**
     * Shows the notification that the subscription is about to expire (NotificationManagerHelper
     * type -22). DeviceLimitState calls it while the licence is in its warning period.
     */
    public static void showExpiryWarning(Context context) {
        new NotificationManagerHelper(context).show(-22);
    }

    /**
     * Empties the parental control rules (app policies and limits) and marks the application list
     * for a full refresh, so the parent sets the rules up again from a clean state. Used when the
     * rules were damaged by an earlier version of the app and the parent has confirmed the
     * security code.
     */
    public static void clearParentalControlRules() {
        AppControlDatabase rules = ProtectionManager.getInstance().getSyncManager();
        // flush commits the pending rule settings and empties the rule tables; reset then makes
        // the next sync list all installed applications again.
        rules.flush();
        rules.reset();
        // refresh rebuilds the notification text from the current licence state.
        refresh(MobileSecurityApplication.getContext());
    }

    /**
     * Puts parental control back in force after an update of the app found its rules cleared:
     * the feature is applied again, which syncs the application list, blocks new applications and
     * starts the enforcing services. Done once per process, and only while parental control is
     * on; the leftovers are cleared by clearParentalControlRules once the parent opens the rules.
     */
    public static void restoreParentalRules() {
        synchronized (ProtectionService.class) {
            // Checked and set under the class lock, so only one of several concurrent callers goes
            // on. The flag is set even when parental control is off, and that call then uses up
            // the single run.
            if (parentalRulesRestored) {
                return;
            }
            parentalRulesRestored = true;
        }
        if (ParentalControlSettings.getInstance().isParentalControlEnabled()) {
            ProtectionManager.getInstance().sendFeatureMessage(ProtectionFeature.PARENTAL_CONTROL.ordinal(), true);
        }
    }

    private static void send(Context context, String action) {
        // Read once so that the extra and the choice of start method agree, even if setForeground
        // changes the flag meanwhile.
        boolean foreground = foregroundWanted;
        Intent intent = new Intent(context, ProtectionService.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_FOREGROUND, foreground);
        try {
            // Below API 26 a plain start is used even for the foreground, because
            // startForegroundService does not exist there; the service then calls startForeground
            // itself.
            if (foreground && Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (IllegalStateException e) {
            // From API 26 a start from the background is refused (from API 31 also a foreground
            // start). The command is then dropped; the next start from the app's foreground or
            // from the boot receiver brings the service up.
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is a restart by the system after the process was killed (START_STICKY).
        boolean foreground = intent != null ? intent.getBooleanExtra(EXTRA_FOREGROUND, foregroundWanted) : foregroundWanted;
        String action = intent != null ? intent.getAction() : ACTION_START;

        if (foreground) {
            // Also when the wish was dropped meanwhile: a start by startForegroundService must
            // reach startForeground, and the next command takes the service out again.
            enterForeground();
        } else {
            // A command that says background undoes an earlier foreground start.
            leaveForeground();
        }

        if (ACTION_START.equals(action)) {
            ensureProtectionStarted();
        }

        if (!foreground && Build.VERSION.SDK_INT >= 26) {
            // From API 26 a service outside the foreground is stopped by the system soon after the
            // app leaves the screen, so it ends itself once the command is done.
            stopSelf(startId);
            // stopSelf(startId) above stops the service only if no newer start has arrived, and
            // START_NOT_STICKY keeps the system from recreating it.
            return START_NOT_STICKY;
        }
        // Sticky while in the foreground, and below API 26 in any state, so the system restarts
        // the service with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; all control goes through start commands and the static methods.
        return null;
    }

    @Override
    public void onDestroy() {
        // The notification is removed before running is cleared.
        leaveForeground();
        running = null;
        super.onDestroy();
    }

    /**
     * Starts protection when it is not running and the app has a licence state, for example after
     * the system restarted the service in a new process. Protection itself decides what runs.
     */
    private void ensureProtectionStarted() {
        ProtectionManager manager = ProtectionManager.getInstance();
        // An Undefined licence state means the app was never activated, so protection is not
        // started.
        if (manager.state == -2 && FsmsUpdateInformation.getInstance(this).getState() != ServiceState.Undefined) {
            manager.startProtection(false, false);
        }
    }

    /** Enters the foreground, or, when already there, replaces the notification with a new one. */
    private void enterForeground() {
        // Calling startForeground again with the same id replaces the notification; this is how a
        // foreground or refresh command updates it.
        startForeground(NOTIFICATION_ID, buildNotification());
        inForeground = true;
    }

    private void updateNotification() {
        if (inForeground) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // notify with the same id replaces the posted notification in place, and
                // setOnlyAlertOnce keeps the update silent.
                notificationManager.notify(NOTIFICATION_ID, buildNotification());
            }
        }
    }

    private void leaveForeground() {
        if (inForeground) {
            // STOP_FOREGROUND_REMOVE also takes the notification down, and ServiceCompat picks the
            // call that fits the device's API.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            inForeground = false;
        }
    }

    private Notification buildNotification() {
        // The channels may not exist yet on a fresh install.
        NotificationManagerHelper.createChannels(this, false);

        // PRIORITY_LOW matters below API 26; from 26 the channel's importance decides.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.ultralight_notification_channel_id))
                .setSmallIcon(R.drawable.ultralight_notification_scanning_icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(getString(isProtected() ? R.string.base_feature_view_protected_text : R.string.status_view_not_protected))
                .setOngoing(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Without a launch activity the notification has no tap action.
        if (launchIntent != null) {
            int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 23) {
                // Mutability must be stated when targeting API 31. Request code 0 with
                // FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
                pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launchIntent, pendingFlags));
        }
        return builder.build();
    }

    /** Protected means a paid or trial licence is in force. */
    private static boolean isProtected() {
        ServiceState state = DeviceLimitState.getInstance().getEffectiveState();
        // Any other state, Undefined included, shows the not-protected text.
        return state == ServiceState.Subscribed || state == ServiceState.Resigned
                || state == ServiceState.Valid || state == ServiceState.Trial;
    }
}

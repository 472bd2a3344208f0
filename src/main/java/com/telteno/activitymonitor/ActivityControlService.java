/*
 * A bound and started service that keeps two switches, app control and browser enforcement, and
 * reacts to each foreground-task change the accessibility monitor reports. onCreate seeds the
 * switches from stored protection state. onStartCommand lets start extras override them, then
 * either registers the monitor and stays sticky or unregisters and stops. onTaskChanged checks
 * bypass attempts, browser redirection and app rules in that order. A block opens
 * PasswordVerificationActivity, and a failed or cancelled check returns a broadcast that sends the
 * user home. Binder clients can change the switches and register callbacks that hear of every app
 * a rule acted on.
 */
package com.telteno.activitymonitor;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteCallbackList;

import com.telteno.ms.accessibility.FsAccessibilityActivityMonitor;
import com.telteno.ms.ui.PasswordVerificationActivity;

import app.scan.Activities;
import app.scan.ActivityInterceptionManager;
import app.scan.BrowserEnforcer;
import app.scan.InterceptionCallback;
import app.scan.InterceptionMonitor;
import app.scan.ProtectionFeature;
import app.scan.ProtectionManager;

/**
 * Watches the foreground app through the accessibility service and applies parental control to
 * it: app control (InterceptionMonitor decides; a blocked app or an attempt to get round the
 * control opens the security-code screen) and browser enforcement (BrowserEnforcer moves other
 * browsers into the in-app one). Extras com.telteno.activitymonitor.extra.enableApplicationControlling
 * and ...EnableSecureBrowserEnforcement switch the two; action action_hjrg45eds_8wmn, sent when the
 * accessibility service starts, connects to it again. With both off the service stops.
 */
public class ActivityControlService extends Service implements Activities.Listener {
    private static final String EXTRA_APP_CONTROL = "com.telteno.activitymonitor.extra.enableApplicationControlling";
    private static final String EXTRA_BROWSER_ENFORCEMENT = "com.telteno.activitymonitor.extra.EnableSecureBrowserEnforcement";
    private static final String EXTRA_PREFIX = "com.telteno.activitymonitor.extra.";

    private FsAccessibilityActivityMonitor monitor;
    private InterceptionMonitor appControl;
    private BrowserEnforcer browserEnforcer;
    /**
     * Seeded in onCreate and changed by start extras and setBlocking; with both false,
     * onStartCommand stops the service.
     */
    private boolean appControlEnabled;
    private boolean browserEnforcementEnabled;
    /**
     * Broadcasts over this list are serialized on its lock, since only one broadcast may be open
     * at a time; callbacks of dead processes are dropped by RemoteCallbackList.
     */
    private final RemoteCallbackList<InterceptionCallback> callbacks = new RemoteCallbackList<>();

    // What the activity monitor's binder clients call: switch blocking and monitoring, hear of
    // each app that a rule acted on.
    private final ActivityInterceptionManager.Stub binder = new ActivityInterceptionManager.Stub() {
        @Override
        public void clear() {
            synchronized (callbacks) {
                // Snapshots the registered callbacks through a broadcast, closes it, then
                // unregisters each one, leaving the list empty.
                int count = callbacks.beginBroadcast();
                InterceptionCallback[] registered = new InterceptionCallback[count];
                for (int i = 0; i < count; i++) {
                    registered[i] = callbacks.getBroadcastItem(i);
                }
                callbacks.finishBroadcast();
                for (InterceptionCallback callback : registered) {
                    callbacks.unregister(callback);
                }
            }
        }

        @Override
        public boolean isActive() {
            // The same condition onStartCommand uses to keep the service running.
            return appControlEnabled || browserEnforcementEnabled;
        }

        @Override
        public void reset() {
            ProtectionManager.getInstance().getSyncManager().reset();
        }

        @Override
        public void setBlocking(boolean blocking) {
            // Only the flag changes; the monitor stays registered, so browser enforcement goes on.
            appControlEnabled = blocking;
        }

        @Override
        public void setMonitoring(boolean monitoring) {
            if (monitoring) {
                // Registering passes this service as the listener; unregistering stops task events
                // for both features.
                monitor.register(ActivityControlService.this);
            } else {
                monitor.unregister();
            }
        }

        @Override
        public void setSessionLimit(int minutes) {
            // Minutes to milliseconds: 30 becomes 1,800,000.
            ProtectionManager.getInstance().getSyncManager().setAdHocTime(minutes * 60000);
        }

        @Override
        public boolean registerCallback(InterceptionCallback callback) {
            // Null is refused, and register returns false once the list has been killed.
            return callback != null && callbacks.register(callback);
        }

        @Override
        public boolean unregisterCallback(InterceptionCallback callback) {
            return callback != null && callbacks.unregister(callback);
        }
    };

    // A failed or dismissed security-code check leaves the blocked app: go to the home screen.
    private final BroadcastReceiver verificationResult = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            // Required because the activity is started from a service context; both verification
            // actions lead home.
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(home);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        monitor = new FsAccessibilityActivityMonitor(this);
        appControl = new InterceptionMonitor(this, this);
        browserEnforcer = new BrowserEnforcer(this);
        // Until told otherwise, follow the state ProtectionManager and AppControlManager send.
        appControlEnabled = ProtectionManager.getInstance().getSyncManager().canControl(this);
        browserEnforcementEnabled = ProtectionFeature.PARENTAL_CONTROL.isActive(this);
        IntentFilter filter = new IntentFilter("telteno.CustomBroadcastIntent.password_verification_fail");
        filter.addAction("telteno.CustomBroadcastIntent.password_verification_cancel_by_system_ui");
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from sending these
        // actions; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(verificationResult, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(verificationResult, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A missing extra keeps the current value, so one intent can switch one feature alone.
            // A null intent, as in a sticky restart, keeps both.
            appControlEnabled = intent.getBooleanExtra(EXTRA_APP_CONTROL, appControlEnabled);
            browserEnforcementEnabled = intent.getBooleanExtra(EXTRA_BROWSER_ENFORCEMENT, browserEnforcementEnabled);
        }
        if (appControlEnabled || browserEnforcementEnabled) {
            // Registering again also reconnects to a restarted accessibility service.
            monitor.register(this);
            // START_STICKY has the system recreate a killed service and call onStartCommand again
            // with a null intent.
            return START_STICKY;
        }
        // With both off, task events stop before the service stops itself.
        monitor.unregister();
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        monitor.unregister();
        // Pairs with the registration in onCreate.
        unregisterReceiver(verificationResult);
        super.onDestroy();
    }

    @Override
    public void onTaskChanged(TaskInfo task) {
        // A bypass attempt is answered first, whatever app is in front: the code screen opens with
        // the exploiter extra, names no app and tells no callbacks.
        if (appControlEnabled && (task.guestModeExploiter || task.timeZoneExploiter
                || task.screenPinExploiter || task.huaweiUltraBatteryExploiter)) {
            Intent verify = verificationIntent();
            verify.putExtra(EXTRA_PREFIX + "EXPLOITER_BEING_BLOCKED", true);
            startActivity(verify);
            return;
        }
        // When enforce acts on the task, app rules are skipped for it.
        if (browserEnforcementEnabled && browserEnforcer.enforce(task)) {
            // the page now opens in the in-app browser
            notifyEnforced(task);
            return;
        }
        // Checked last, so only a task the browser step left alone meets the app rules.
        if (appControlEnabled && appControl.shouldIntercept(task)) {
            block(task);
        }
    }

    /**
     * InterceptionMonitor's check of the app it holds pending is due (its message 692): the app is
     * judged again, its time in front added to the day's usage, and blocked if it may not run on.
     */
    @Override
    public void onTaskBlocked(TaskInfo task) {
        TaskInfo due = appControl.nextTask(true);
        // Only a non-null task returned by nextTask(true) is blocked.
        if (due != null) {
            block(due);
        }
    }

    private void block(TaskInfo task) {
        Intent verify = verificationIntent();
        verify.putExtra(EXTRA_PREFIX + "APPLICATION_BEING_BLOCKED", true);
        // topActivity must be non-null here; its package and class name the blocked app and
        // activity for the code screen.
        verify.putExtra(EXTRA_PREFIX + "BLOCKED_APP_NAME", task.topActivity.getPackageName());
        verify.putExtra(EXTRA_PREFIX + "BLOCKED_ACTIVITY_NAME", task.topActivity.getClassName());
        startActivity(verify);
        // Binder clients hear of every block after the code screen has been started.
        notifyEnforced(task);
    }

    /** Tells the binder clients that a rule acted on the task's app (BrowserEnforcer's notifyCallback). */
    private void notifyEnforced(TaskInfo task) {
        // clear() broadcasts from a binder thread, and one broadcast may run at a time.
        synchronized (callbacks) {
            // Walks the open broadcast from its last item; finishBroadcast has to follow every
            // beginBroadcast, even with no callbacks.
            for (int i = callbacks.beginBroadcast() - 1; i >= 0; i--) {
                browserEnforcer.notifyCallback(callbacks.getBroadcastItem(i), task);
            }
            callbacks.finishBroadcast();
        }
    }

    private Intent verificationIntent() {
        Intent verify = new Intent(this, PasswordVerificationActivity.class);
        // NEW_TASK because a service has no task of its own; CLEAR_TOP closes activities above an
        // open code screen in its task instead of stacking another.
        verify.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return verify;
    }
}

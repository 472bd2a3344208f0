/*
 * Decides whether a task coming to the foreground may run under app-control rules, and tracks how
 * long time-limited apps are used. shouldBlock reads the policy and day schedule from the shared
 * AppControlDatabase, records usage, and either lets the app run as a pending launch or returns
 * false to block it. A pending launch is re-checked through a Handler message 10 seconds later,
 * which either asks the listener to act on it or records its usage and drops it. nextTask closes
 * or resumes the pending launch, and recordUsage adds the time since the last recorded launch to
 * the stored per-package total.
 */
package app.scan;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.telteno.ms.R;
import com.telteno.activitymonitor.TaskInfo;
import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.accessibility.FsAccessibilityService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.ITrackingHelper;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.Calendar;
import java.util.Date;

public final class InterceptionMonitor extends BaseInterceptor implements Handler.Callback {

    private final Activities.Listener listener;
    /**
     * The app currently allowed to run under time limits; it is cleared when another package comes
     * to the front, when usage reaches the limit, when a schedule period blocks, or when message
     * 693 is handled.
     */
    private PendingLaunch pending;
    /**
     * Makes the over-limit tracking event fire once, until usage falls back below the threshold.
     */
    private boolean trackedOnce;
    private final AppControlDatabase rules;
    private final Handler handler;

    public InterceptionMonitor(Context context, Activities.Listener listener) {
        super(context);
        this.listener = listener;
        rules = ProtectionManager.getInstance().getSyncManager();
        // The Handler delivers messages to handleMessage on the creating thread's looper, so the
        // delayed re-checks run there.
        handler = new Handler(this);
    }

    @Override
    public final TaskInfo nextTask(boolean determine) {
        TaskInfo taskInfo = null;

        // With determine false, queued re-checks are cancelled and the pending app's usage up to
        // now is recorded; it is then marked dismissed, so the next recordUsage call adds no time
        // for the gap.
        if (!determine) {
            handler.removeCallbacksAndMessages(null);

            if (pending != null) {
                int count = recordUsage(pending.packageName, CalendarUtils.getCalendar(context));

                Object[] args = new Object[2];
                args[0] = pending.packageName;
                args[1] = count;

                pending.dismissed = true;
            }
        } else if (pending != null && pending.taskInfo != null) {
            // With determine true, the pending task is returned only if the inherited
            // shouldIntercept accepts it, otherwise null.
            handler.removeCallbacksAndMessages(null);
            taskInfo = pending.taskInfo;

            if (!shouldIntercept(taskInfo))
                taskInfo = null;
        }

        return taskInfo;
    }

    @Override
    protected final boolean shouldBlock(TaskInfo taskInfo) {
        // Stays true unless a rule below blocks the app; false is the blocking result, and it is
        // also returned early when the daily limit is reached.
        boolean intercept = true;
        // When canControl is false, no rule is applied and true is returned.
        boolean controlled = rules.canControl(context);

        if (controlled) {
            // Cancelling any queued re-check first leaves at most one delayed message, from
            // whichever scheduleCheck call below runs.
            handler.removeCallbacksAndMessages(null);
            String packageName = taskInfo.topActivity.getPackageName();
            String className = taskInfo.topActivity.getClassName();
            Calendar calendar = CalendarUtils.getCalendar(context);
            TimeLimitSchedule schedule = rules.getSchedule(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
            boolean timeLimitsEnabled = schedule.timeLimitsEnabled;
            boolean withinLimits = rules.isWithinLimits(calendar);

            AppControlDatabase.AccessPolicy packagePolicy = rules.getPolicy(packageName, taskInfo.topActivity.getClassName());
            AppControlDatabase.AccessPolicy pendingPolicy;
            // The pending app's policy is needed for the split-screen case, where it is enough
            // that either the new app or the pending app is time-limited.
            if (pending != null && pending.packageName != null && pending.taskInfo != null)
                pendingPolicy = rules.getPolicy(pending.packageName, pending.taskInfo.topActivity.getClassName());
            else
                pendingPolicy = null;

            // For the listed launcher and services packages, an unresolvable activity or the
            // split-screen helper activity is treated as a passing screen: pending is kept and
            // only a re-check is scheduled.
            if ((packageName.equals("com.huawei.android.launcher") || packageName.equals("com.google.android.gms")) && (!PackageUtils.isActivityResolvable(context.getPackageManager(), new ComponentName(packageName, className)) || className.equals("com.huawei.android.launcher.splitscreen.SplitScreenAppActivity"))) {
                scheduleCheck();
            } else if (packageName.equals("net.oneplus.launcher") && pending != null && pending.packageName != null && FsAccessibilityService.isPackageInWindows(pending.packageName)) {
                // With that launcher in front while the pending app still has a window, pending is
                // likewise kept and only re-checked.
                scheduleCheck();
            } else if (pending != null && pending.taskInfo != null && timeLimitsEnabled && (packagePolicy == AppControlDatabase.AccessPolicy.AllowWithTimeLimits || pendingPolicy == AppControlDatabase.AccessPolicy.AllowWithTimeLimits) && FsAccessibilityService.hasSplitScreenWindow()) {
                // In split screen with time limits on, the app is sent back with a warning, so a
                // time-limited app cannot keep running beside another.
                FsAccessibilityService.goBack();
                Toast.makeText(context, context.getString(R.string.fsms_split_screen_warning), Toast.LENGTH_LONG).show();
                scheduleCheck();
            } else {
                // A different package in front ends the pending launch: its elapsed time is added
                // to its total and it is dropped.
                if (pending != null && !packageName.equals(pending.packageName)) {
                    int count = recordUsage(pending.packageName, CalendarUtils.getCalendar(context));
                    Object[] args = new Object[2];
                    args[0] = pending.packageName;
                    args[1] = count;
                    pending = null;
                }

                // AllowAlways, and a false isDirty, leave intercept true with no usage tracking;
                // BlockAlways blocks at once.
                if (packagePolicy == AppControlDatabase.AccessPolicy.AllowAlways) {
                    Object[] args = new Object[1];
                    args[0] = packageName;
                } else if (packagePolicy == AppControlDatabase.AccessPolicy.BlockAlways) {
                    Object[] args = new Object[1];
                    args[0] = packageName;
                    intercept = false;
                } else if (!rules.isDirty()) {
                    Object[] args = new Object[1];
                    args[0] = packageName;
                } else if (timeLimitsEnabled || withinLimits || !ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
                    // This branch is reached only when time limits are on today, a schedule period
                    // is active, or parental sign-in has not happened; otherwise the app runs
                    // untracked. With time limits on, usage is recorded and compared against
                    // today's threshold.
                    if (timeLimitsEnabled) {
                        int count = recordUsage(packageName, calendar);
                        schedule = rules.getSchedule(calendar.get(Calendar.DAY_OF_WEEK));
                        // Daily allowance is capped at one day in milliseconds
                        int threshold = Math.min(schedule.dailyLimit + schedule.adHocTime, 86400000);
                        // Example: a 3600000 ms daily limit plus 1800000 ms of ad hoc time gives a
                        // threshold of 5400000, and a total of 5400000 or more blocks the app.
                        int totalUsage = rules.getTotalUsage();
                        Object[] args = new Object[4];
                        args[0] = packageName;
                        args[1] = count;
                        args[2] = totalUsage;
                        args[3] = threshold;

                        // Dropping back under the threshold re-arms the one-time tracking event.
                        if (totalUsage < threshold) {
                            trackedOnce = false;
                        } else {
                            Object[] args1 = new Object[1];
                            args1[0] = packageName;
                            // Over the limit, the pending launch is dropped and false is returned
                            // before the schedule check, so no re-check is queued.
                            this.pending = null;
                            if (!trackedOnce) {
                                trackedOnce = true;
                                ITrackingHelper helper = TrackingHelper.getInstance();
                                Object[] trackingArgs = new Object[1];
                                // The argument is a constant true, since the literal is never
                                // empty.
                                trackingArgs[0] = !"https://%1$s.gateway.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty();
                                helper.trackEvent(50, trackingArgs);
                            }

                            return false;
                        }
                    }

                    // In a period of the day's schedule (bedtime) the app is blocked and nothing is
                    // pending. Otherwise it runs, held as pending and checked again after the delay.
                    if (withinLimits) {
                        Object[] args1 = new Object[1];
                        args1[0] = packageName;
                        pending = null;
                        intercept = false;
                    } else {
                        // The task is kept with dismissed false, so the next recordUsage call adds
                        // the time elapsed since this launch.
                        this.pending = new PendingLaunch();
                        this.pending.packageName = packageName;
                        this.pending.taskInfo = taskInfo;
                        this.pending.dismissed = false;
                        scheduleCheck();
                    }
                }
            }
        }

        return intercept;
    }

    // Re-check the foreground app after 10 seconds
    private void scheduleCheck() {
        // 692 has the listener check the pending task again once the delay ends. 693 is used when
        // accessibility is off and only logs its time.
        if (FsAccessibility.isServiceEnabled(context))
            handler.sendEmptyMessageDelayed(692, 10000L);
        else
            handler.sendEmptyMessageDelayed(693, 10000L);
    }

    /**
     * Usage is stored per package in milliseconds. A needed force refresh, or no previous launch,
     * resets the total to 0. Otherwise the time since the last launch is added only while a
     * pending launch exists and is not dismissed; a dismissed one has its flag cleared and adds
     * nothing. Example: a stored 60000 and a last launch 30 s ago with an active pending launch
     * gives 90000. The launch time is always set to now, so the next call measures from this one.
     */
    private int recordUsage(String packageName, Calendar calendar) {
        int count = rules.getPackageUsage(packageName);
        Date lastLaunch = rules.getLastLaunch(packageName);
        boolean launchRecorded;
        if (rules.isForceRefreshNeeded()) {
            launchRecorded = false;
            count = 0;
        } else if (lastLaunch == null) {
            launchRecorded = false;
            count = 0;
        } else {
            if (pending != null) {
                if (pending.dismissed) {
                    pending.dismissed = false;
                    launchRecorded = false;
                } else {
                    launchRecorded = true;
                }
            } else {
                launchRecorded = false;
            }
        }

        if (launchRecorded && lastLaunch != null)
            count = (int) (count + (calendar.getTimeInMillis() - lastLaunch.getTime()));

        rules.setLastLaunch(packageName, calendar.getTime());
        rules.setPackageUsage(packageName, count);
        Object[] args = new Object[2];
        args[0] = packageName;
        args[1] = count;

        return count;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // Every message is reported as handled. Message 692 notifies only if pending still holds a
        // task, since shouldBlock or nextTask may have cleared it during the delay.
        if (msg.what == 692) {
            if (listener != null && pending != null && pending.taskInfo != null)
                listener.onTaskBlocked(pending.taskInfo);
        } else if (msg.what == 693 && pending != null) {
            Calendar calendar = CalendarUtils.getCalendar(context);
            recordUsage(pending.packageName, calendar);
            pending = null;
        }

        return true;
    }

    /**
     * One launch allowed under time limits: its package, its task, and whether nextTask has
     * dismissed it.
     */
    final class PendingLaunch {
        boolean dismissed;
        String packageName;
        TaskInfo taskInfo;

        private PendingLaunch() {
        }
    }
}

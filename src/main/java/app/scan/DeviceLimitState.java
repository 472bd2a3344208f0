/*
 * Tracks the device's service state as a process-wide singleton and tells registered listeners
 * when it changes. The effective state and a display status both come from FsmsUpdateInformation,
 * measured against NtpClock time unless CalendarUtils holds an override time. A refresh runs on
 * the main looper when message 101 reaches the public handler, and once at construction if a state
 * is already stored. refresh compares its new results with the cached state and status, notifies
 * listeners when either changed, and otherwise shows the expiry warning while the status stays in
 * one of the two expires-soon levels.
 */
package app.scan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;

import java.util.Date;
import java.util.LinkedList;

public final class DeviceLimitState implements Handler.Callback
{
    private static final DeviceLimitState INSTANCE = new DeviceLimitState();

    private final LinkedList<ServiceStateListener> listeners;

    /**
     * Cached result of the last refresh; it starts as Undefined, so the first refresh with any
     * other effective state counts as a change.
     */
    private ServiceState currentState = ServiceState.Undefined;

    /**
     * Cached status, compared by level in refresh; its date is replaced only when the level
     * changes.
     */
    private final ServiceStateInfo status = new ServiceStateInfo();

    public final Handler handler;

    public FsmsUpdateInformation updateInfo = null;

    private final Context context;

    @Override
    public final boolean handleMessage(final Message msg)
    {
        switch (msg.what) {
        // 101 is the only message code handled; any other code is left unhandled.
        case 101:
            refresh();
            return true;
        }

        return false;
    }

    public static final DeviceLimitState getInstance()
    {
        return INSTANCE;
    }

    private DeviceLimitState()
    {
        this.context = MobileSecurityApplication.getContext();
        this.updateInfo = FsmsUpdateInformation.getInstance(this.context);
        this.listeners = new LinkedList<DeviceLimitState.ServiceStateListener>();
        this.handler = new Handler(Looper.getMainLooper(), this);
        // No refresh runs here when no state is stored yet, so the cached values stay Undefined
        // until message 101 arrives.
        if (updateInfo.getState() != ServiceState.Undefined) refresh();
    }

    public final ServiceState getEffectiveState()
    {
        Date expiry = updateInfo.getExpiryDate();
        ServiceState state = updateInfo.getState();
        Context ctx = this.context;
        CalendarUtils calendar = CalendarUtils.getInstance();
        // -1000 marks that no override is set; the NTP-based clock then supplies the current time
        // in milliseconds.
        long tmpLong = calendar.overrideTime == -1000L ? NtpClock.getInstance(ctx).now().getTime() : new Date(calendar.overrideTime).getTime();

        if (state != ServiceState.Undefined &&
            state != ServiceState.Free &&
            tmpLong > expiry.getTime())
        {
            // A passed expiry is not enough on its own: a state other than Undefined or Free
            // becomes Expired only when isClockAdjusted also returns true.
            if (CalendarUtils.isClockAdjusted(this.context))
            {
                state = ServiceState.Expired;
            }
        }

        return state;
    }

    public final ServiceStateInfo buildStatus()
    {
        Context ctx = this.context;
        CalendarUtils calendar = CalendarUtils.getInstance();
        ServiceState state = this.updateInfo.getState();
        Date expiry = this.updateInfo.getExpiryDate();
        int soon = this.updateInfo.getSoonDays();
        int soonest = this.updateInfo.getVerySoonDays();

        // Starts at level Undefined and carries the stored expiry date, which the checks below
        // compare with the current time.
        ServiceStateInfo info = new ServiceStateInfo(ServiceStateInfo.StatusLevel.Undefined, expiry);
        if (state == ServiceState.Undefined) {
            info.level = ServiceStateInfo.StatusLevel.NotActivated;
            return info;
        } else if (state == ServiceState.Free) {
            ActivationState.loadState();
            info.level = ServiceStateInfo.StatusLevel.Free;
            return info;
        }

        Date current;
        if (calendar.overrideTime == -1000L)
            current = NtpClock.getInstance(ctx).now();
        else
            current = new Date(calendar.overrideTime);
        boolean expired = current.after(info.date);
        // Subscribed is Valid here. Other states that are not Expired also stay valid while the
        // expiry is not reached, or while the clock check returns false, so a passed expiry alone
        // does not expire them.
        if (state == ServiceState.Subscribed ||
                (state != ServiceState.Expired && (!expired || !CalendarUtils.isClockAdjusted(this.context))))
        {
            info.level = ServiceStateInfo.StatusLevel.Valid;
            ActivationState.loadState();
            String pageLocation = "https://portal-na.example/iframe/-sso/";
            boolean ssoAllowed = !pageLocation.isEmpty();

            boolean shouldSkipTimeCheck = !ssoAllowed && state == ServiceState.Subscribed;
            if (!shouldSkipTimeCheck) {
                TimeSpan remain = new TimeSpan(info.date.getTime() - current.getTime());
                // Days left use truncating long division, so 2.5 days left gives 2, which is
                // ExpiresVerySoon when getVerySoonDays is 2 or more. A passed expiry with the
                // clock check false gives zero or negative days, which also lands here when that
                // threshold is at least zero.
                if (((remain.milliseconds / (24 * 3600 * 1000L)) <= soonest)) {
                    info.level = ServiceStateInfo.StatusLevel.ExpiresVerySoon;
                } else if ((remain.milliseconds / (24 * 3600 * 1000L)) <= soon) {
                    info.level = ServiceStateInfo.StatusLevel.ExpiresSoon;
                } else if (ssoAllowed && state == ServiceState.Trial) {
                    info.level = ServiceStateInfo.StatusLevel.Trial;
                }
            }
        } else if (expired || state == ServiceState.Expired) {
            info.level = ServiceStateInfo.StatusLevel.Expired;
        }

        return info;
    }

    public final synchronized boolean addListener(final ServiceStateListener listener)
    {
        // Null and already registered listeners are rejected with false.
        if (listener != null && !this.listeners.contains(listener)) return this.listeners.add(listener);
        return false;
    }

    public final synchronized boolean removeListener(final ServiceStateListener listener)
    {
        return this.listeners.remove(listener);
    }

    private void refresh()
    {
        ServiceState nextState = getEffectiveState();
        ServiceStateInfo nextStatus = this.buildStatus();
        boolean stateChanged = false;

        if (nextState != this.currentState)
        {
            this.currentState = nextState;
            stateChanged = true;
        }

        if (nextStatus.level != this.status.level)
        {
            this.status.level = nextStatus.level;
            // Cloning keeps the cached date a separate object from the freshly built status.
            this.status.date = nextStatus.date == null ? nextStatus.date : (Date) nextStatus.date.clone();
            stateChanged = true;
        }

        if (stateChanged) notifyListeners(this.currentState, this.status);

        // The warning is shown only on refreshes that change nothing, so a refresh that first
        // enters an expires-soon level notifies listeners but does not warn.
        if (!stateChanged && (nextStatus.level == ServiceStateInfo.StatusLevel.ExpiresSoon ||
            nextStatus.level == ServiceStateInfo.StatusLevel.ExpiresVerySoon))
        {
            ProtectionService.showExpiryWarning(context);
        }
    }

    private synchronized void notifyListeners(final ServiceState state, final ServiceStateInfo info)
    {
        // Every listener receives the shared cached status object itself.
        for (final ServiceStateListener listener : this.listeners) if (listener != null) listener.onStateChanged(state, info);
    }

    public interface ServiceStateListener
    {
        void onStateChanged(ServiceState state, ServiceStateInfo info);
    }
}

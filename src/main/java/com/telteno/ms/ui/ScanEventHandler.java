/*
 * Receives scan callbacks and counts infections reported since the last scan event or state
 * change. onScanEvent uses that count and the event number to pick a message code. The message
 * goes to a main-looper handler, and handleMessage there either raises the scan notification and
 * opens MainActivity on its infection list, or shows a toast when an event 1 found nothing.
 * Finished events 5 and 7 also store the last full-scan date, and scan starts and infections are
 * sent to tracking.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.toasts.FsmsToastSafeApp;
import com.telteno.ufo.Infection;

import java.util.Date;

import app.scan.CalendarUtils;
import app.scan.NotificationManagerHelper;
import app.scan.NtpClock;
import app.scan.ProtectionManager;
import app.scan.ScanResultListener;

public class ScanEventHandler extends ScanResultListener.Adapter implements Handler.Callback {

    /**
     * Bound to the main looper, so handleMessage and its UI work run on the main thread whatever
     * thread delivers the scan callbacks.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper(), this);

    /**
     * Incremented by onInfectionFound, and reset after every scan event and on every state change.
     */
    private int infectionCount;

    private final NotificationManagerHelper notifier = new NotificationManagerHelper(MobileSecurityApplication.getInstance());

    @Override
    public final void onFileScanStarted(final String file,
            final long itemId) {
    }

    @Override
    public final void onScanStateChanged(final int state, final long scanId) {
        infectionCount = 0;
        switch (state) {
        // State 5 resets the scan state handler, then falls through with no break, so it is
        // tracked as event 8 "on-demand" just like states 1, 2 and 7.
        case 5:
            ScanStateHandler scanStateHandler = ProtectionManager.getInstance()
                    .getScanStateHandler();
            scanStateHandler.reset();
        case 1:
        case 2:
        case 7:
            TrackingHelper.getInstance().trackEvent(
                    8, "on-demand");
            break;
        default:
            break;
        }
    }

    @Override
    public final void onScanEvent(final int event, final int result,
            final long itemId) {
        // Events 5 and 7 with result 2 record the last full-scan date, taken from the override
        // time unless it holds the -1000 sentinel, and from the NTP clock otherwise.
        if ((5 == event || 7 == event) && 2 == result) {
            CalendarUtils clock = CalendarUtils.getInstance();
            Context context = MobileSecurityApplication.getInstance();
            Date date = clock.overrideTime != -1000L ? new Date(clock.overrideTime)
                    : CalendarUtils.getInstance().now();
            ApplicationSettings.getInstance().setLastFullScanDate(date);
        }
        // With infections pending, events 1, 2, 6 and 7 map to codes 0, 2, 4 and 1, which all
        // notify and open the infection list. Event 5 maps to code 3, whose result depends on
        // whether a scan is still active.
        if (infectionCount > 0) {
            switch (event) {
            case 1:
                uiHandler.sendMessage(uiHandler.obtainMessage(0));
                break;
            case 2:
                uiHandler.sendMessage(uiHandler.obtainMessage(2));
                break;
            case 5:
                uiHandler.sendMessage(uiHandler.obtainMessage(3));
                break;
            case 6:
                uiHandler.sendMessage(uiHandler.obtainMessage(4));
                break;
            case 7:
                uiHandler.sendMessage(uiHandler.obtainMessage(1));
                break;
            default:
                break;
            }
        } else {
            // A clean event 1 posts code 5 with itemId boxed as a Long, which becomes a toast.
            if (1 == event) {
                Message m = uiHandler.obtainMessage(5, itemId);
                uiHandler.sendMessage(m);
            }
        }
        // Clearing the count here means each event sees only the infections found since the
        // previous event.
        infectionCount = 0;
    }

    @Override
    public final void onInfectionFound(final Infection infection,
            final long itemId) {
        infectionCount++;
        if (infection != null) {
            // Infection type 2 is tracked as event 14 and any other type as 13, each with the
            // infection name.
            int eventType = infection.type == 2 ? 14 : 13;
            TrackingHelper.getInstance().trackEvent(
                    eventType, infection.name);
        }
    }

    @Override
    public final void onScanProgress(final int alertFlags, final long itemId) {
    }

    @Override
    public final void onFileScanFinished(final String path, final int alertFlags,
            final long itemId) {
    }

    @Override
    public final void onScanError(final String item, final int errorCode, final long itemId) {
    }

    @Override
    public boolean handleMessage(final Message msg) {
        boolean result = true;
        switch (msg.what) {
        case 0:
        case 1:
        case 2:
        case 4:
            notifyScanFinished(true);
            break;
        case 3:
            ScanStateHandler sh = ProtectionManager.getInstance()
                    .getScanStateHandler();
            // With no active scan left, the state is forced to IDLE. While another scan is still
            // running, the notification is shown but MainActivity is not opened.
            if (null == ScanStateHandler.findActiveScan()) {
                sh.scanningState = ScanStateHandler.ScanningState.IDLE;
            }
            notifyScanFinished(sh.scanningState == ScanStateHandler.ScanningState.IDLE);
            break;
        case 5:
            // The Long boxed from itemId in onScanEvent is put into a Bundle for FsmsToastSafeApp.
            Long ljentry = (Long) msg.obj;
            Bundle data = new Bundle();
            data.putLong("kjd jshuady", ljentry.longValue());
            FsmsToastSafeApp f = new FsmsToastSafeApp(data);
            f.show();

            break;
        default:
            result = false;
            break;
        }
        return result;
    }

    /**
     * Always sets the infection status and shows notification -5. MainActivity is opened on its
     * infection list only when showInfections is true.
     */
    private void notifyScanFinished(final boolean showInfections) {
        ApplicationSettings.getInstance().setInfectionStatus(true);
        notifier.show(-5);
        if (showInfections) {
            Context c = MobileSecurityApplication.getInstance();
            Intent intent = new Intent(c, MainActivity.class);
            intent.putExtra("intent_show_infections", true);
            // NEW_TASK is needed because the start comes from the application context; CLEAR_TOP
            // reuses an existing MainActivity rather than stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            c.startActivity(intent);
        }
    }
}

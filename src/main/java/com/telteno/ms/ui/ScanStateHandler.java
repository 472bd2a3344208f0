/*
 * Tracks the on-demand scan as a main-thread state machine and feeds it to the views. startScan
 * moves IDLE to SCANNING and registers jobObserver. Each change to the job table schedules one
 * MSG_REFRESH, and refreshScanState either copies the newest active job row into the counters and
 * redraws through viewUpdater and progressHandler, or calls onScanEnded once the row is gone.
 * Every state change ends in notifyStateChanged, which redraws and reselects the antivirus
 * fragment, or sets stateChanged until setUiActive brings a MainActivity that can take it. The
 * observing flag, uiActivity and the queued MSG_REFRESH are shared by all of these paths.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.pagenavigation.IPageNavigator;
import com.telteno.ms.ui.pagenavigation.PageNavigator;

import java.lang.ref.WeakReference;
import java.util.Locale;

import app.scan.AuthorityUris;
import app.scan.ProtectionFeature;
import app.scan.ProtectionManager;
import app.scan.VirusScanManager;

/**
 * The antivirus page's view of the on-demand scan: nothing runs (IDLE), a scan runs (SCANNING), or
 * a scan has just ended and its result is shown until the user confirms it (FINISHED). The state
 * chooses the fragment of the antivirus page.
 *
 * <p>Message 501 on {@link #handler} starts a scan and 502 stops following it. While a scan runs,
 * its progress is read from the scan job table of the scan content provider, which the scanning
 * service updates after every file; the job leaving the active states (0 queued, 1 running) ends
 * the scan. All state changes happen on the main thread.</p>
 */
public final class ScanStateHandler implements Handler.Callback {

    public enum ScanningState {
        IDLE,
        SCANNING,
        FINISHED
    }

    private static final int MSG_START_SCAN = 501;
    private static final int MSG_STOP_SCAN = 502;
    /**
     * Only this class posts MSG_REFRESH, and each place that posts it first checks for or clears a
     * pending one, so at most one is queued at a time.
     */
    private static final int MSG_REFRESH = 503;

    /** Time a started scan may take to show up in the job table before it counts as ended. */
    private static final long JOB_WAIT_MS = 10000L;
    /** Job table changes come once per file, so refreshes are bundled over this delay. */
    private static final long REFRESH_DELAY_MS = 500L;

    /** Job table columns: id, current item, infections found, files scanned, files to scan. */
    private static final String[] JOB_PROJECTION = {"_id", "c3", "c6", "c7", "c8"};
    /**
     * queryActiveJob pairs this filter with descending _id, so when several rows are active the
     * newest job is the one read.
     */
    private static final String ACTIVE_JOB_SELECTION = "c2 = 0 OR c2 = 1";

    /**
     * Bound to the main looper and also given to jobObserver, so messages and observer callbacks
     * all run on the main thread.
     */
    public final Handler handler;
    public final ViewUpdater viewUpdater = new ViewUpdater();
    public final ScanProgressHandler progressHandler;

    /**
     * Read by getFragmentClass and ScanProgressHandler.update. After assigning it, call
     * notifyStateChanged so that the page fragment and the bars follow.
     */
    public ScanningState scanningState = ScanningState.IDLE;

    /** Set when a scan ended with infections; the infections page opens the list once and clears it. */
    public boolean infectionListRequested;
    /** True from the end of a scan until the user confirms the result. */
    public boolean finished;
    /** True when the last scan found infections. */
    public boolean infectionPresent;
    /** Files the last or running scan has scanned so far. */
    public int selectedFileCount;

    /** Progress of the running scan in percent, or -1 while unknown. */
    int progress = -1;
    private int infectedCount;
    private long totalFileCount;
    private String currentItem;

    /**
     * Set when notifyStateChanged had no usable MainActivity. setUiActive replays the notification
     * when a screen becomes active.
     */
    private boolean stateChanged;
    /**
     * Weak so that a destroyed main screen is not kept alive. setUiActive sets and clears it.
     */
    private WeakReference<Activity> uiActivity = new WeakReference<>(null);
    /**
     * Taken from elapsedRealtime, so changes to the wall clock cannot stretch or cut the
     * JOB_WAIT_MS grace period.
     */
    private long scanStartTime;
    /**
     * Once true, an empty query means the job ended, not that it has yet to appear.
     */
    private boolean jobSeen;
    /**
     * True only while jobObserver is registered with the content resolver. It also tells
     * refreshScanState that a scan was being followed.
     */
    private boolean observing;
    private final ContentObserver jobObserver;

    public ScanStateHandler() {
        handler = new Handler(Looper.getMainLooper(), this);
        progressHandler = new ScanProgressHandler(this);
        jobObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                // Coalesces the per-file change events: for example, forty changes within 500 ms
                // produce a single refresh.
                if (!handler.hasMessages(MSG_REFRESH)) {
                    handler.sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_DELAY_MS);
                }
            }
        };
    }

    /**
     * The id of the scan job the scanning service is working on or has queued, or null when there
     * is none (or the job table cannot be read).
     */
    public static Long findActiveScan() {
        // Runs a content provider query on the calling thread.
        final JobSnapshot job = queryActiveJob();
        return job == null ? null : job.id;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START_SCAN:
                startScan();
                return true;
            case MSG_STOP_SCAN:
                stopScan();
                return true;
            case MSG_REFRESH:
                refreshScanState();
                return true;
            default:
                // Returning false leaves any other message to the Handler's own handling.
                return false;
        }
    }

    public boolean isScanning() {
        return scanningState == ScanningState.SCANNING;
    }

    /**
     * True when the state changed while no main screen could show it; the change is pushed with
     * {@link #notifyStateChanged()}.
     */
    public boolean hasStateChanged() {
        return stateChanged;
    }

    /**
     * The antivirus page fragment for the current state.
     */
    public Class<? extends Fragment> getFragmentClass() {
        switch (scanningState) {
            case SCANNING:
                return AntiVirusBaseFragmentScanning.class;
            case FINISHED:
                // FINISHED picks between the two result fragments using infectionPresent, which
                // onScanEnded sets.
                return infectionPresent ? AntiVirusFragmentInfections.class : AntiVirusFragmentFinished.class;
            default:
                return AntiVirusFragmentIdle.class;
        }
    }

    /**
     * Starts an on-demand scan through the scanning service. A job the service already runs, a
     * scheduled scan for example, is followed instead of starting a second one. Without the
     * antivirus feature or a connected service nothing can be scanned and the page stays idle.
     */
    public void startScan() {
        // A second start while scanning is ignored, so a double tap cannot queue two jobs.
        if (scanningState == ScanningState.SCANNING) {
            return;
        }
        final Context context = MobileSecurityApplication.getAppContext();
        final VirusScanManager manager = ProtectionManager.getInstance().activeFeatureListener;
        // Checked before anything changes, so a job that already runs is followed rather than
        // started a second time.
        final boolean jobRunning = findActiveScan() != null;
        // Runs even when the scan cannot start, so the idle page never shows the figures of an
        // older scan.
        reset();
        // A missing manager still allows following a job that already runs; only when there is
        // neither a manager nor a running job does the page fall back to IDLE.
        if (!ProtectionFeature.ANTI_VIRUS.isActive(context) || (manager == null && !jobRunning)) {
            scanningState = ScanningState.IDLE;
            onIdle();
            notifyStateChanged();
            return;
        }
        scanningState = ScanningState.SCANNING;
        scanStartTime = SystemClock.elapsedRealtime();
        // When the job already exists, jobSeen starts true, so a later empty query ends the scan
        // at once instead of waiting out JOB_WAIT_MS.
        jobSeen = jobRunning;
        // SCAN_STARTED stays true until onIdle or onScanEnded writes false.
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.SCAN_STARTED, Boolean.TRUE);
        if (!jobRunning) {
            manager.startScan();
        }
        // Besides registering the observer, this queues the first refresh, so progress is read
        // even if the provider never reports a change.
        startObserving();
        notifyStateChanged();
    }

    /**
     * Clears the figures of the previous scan. The scanning service reports each new on-demand
     * scan, which may also have been started outside this screen; the state itself is kept.
     */
    public void reset() {
        // Called from another thread, it reposts itself to the main thread, since the fields and
        // the views belong to that thread.
        if (Looper.myLooper() != handler.getLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reset();
                }
            });
            return;
        }
        selectedFileCount = 0;
        infectedCount = 0;
        totalFileCount = 0;
        progress = -1;
        currentItem = null;
        finished = false;
        infectionPresent = false;
        infectionListRequested = false;
        viewUpdater.render();
    }

    /**
     * Leaves the scan behind once the state is IDLE: the job table is no longer followed, the
     * result flags are cleared and the scan no longer counts as started.
     */
    public void onIdle() {
        stopObserving();
        // Drops a queued refresh so that it cannot run for a scan that is no longer followed.
        handler.removeMessages(MSG_REFRESH);
        finished = false;
        infectionListRequested = false;
        progress = -1;
        currentItem = null;
        final ApplicationSettings settings = ApplicationSettings.getInstance();
        // Writes only when the flag is set, so an idle page does not rewrite the setting on every
        // call.
        if (settings.getBoolean(ApplicationSettings.Key.SCAN_STARTED)) {
            settings.put(ApplicationSettings.Key.SCAN_STARTED, Boolean.FALSE);
        }
    }

    /**
     * Shows the current state: the progress views are redrawn and, when the main screen shows the
     * antivirus page, the page is shown again so that it gets the fragment of the new state. When
     * no main screen can take a fragment change, the change is kept until the next one can.
     */
    public void notifyStateChanged() {
        viewUpdater.render();
        progressHandler.update();
        final Activity activity = uiActivity.get();
        // The fragment is only reselected while the activity is alive and its fragment manager has
        // not saved state; otherwise the change is left pending in stateChanged.
        if (activity instanceof MainActivity && !activity.isFinishing()
                && !((MainActivity) activity).getSupportFragmentManager().isStateSaved()) {
            stateChanged = false;
            final PageNavigator navigator = ((MainActivity) activity).pageNavigator;
            if (navigator != null && navigator.currentPage == IPageNavigator.PageType.ANTI_VIRUS) {
                // showPage replaces the fragment only when the state needs another class.
                navigator.showPage(IPageNavigator.PageType.ANTI_VIRUS);
            }
        } else {
            stateChanged = true;
        }
    }

    /**
     * Reads the running scan from the job table and updates the figures; when the job is no longer
     * active the scan has ended and its result is shown.
     */
    public void refreshScanState() {
        // Clears any queued refresh, so a direct call from setUiActive does not leave a duplicate
        // to run later.
        handler.removeMessages(MSG_REFRESH);
        if (scanningState != ScanningState.SCANNING) {
            // While observing, stopScan and onScanEnded both stop observing first, so this branch
            // only catches a state assigned from outside this class.
            if (observing) {
                // The followed scan was ended by assigning the state (the scan events force IDLE
                // once its job is gone): end it as the page's own callers do, so the page leaves
                // the scanning view and the scan no longer counts as started.
                onIdle();
                notifyStateChanged();
            }
            return;
        }
        final JobSnapshot job = queryActiveJob();
        if (job != null) {
            jobSeen = true;
            currentItem = job.item;
            infectedCount = job.infected;
            selectedFileCount = job.scanned;
            totalFileCount = job.total;
            // scanned 37 of 200 gives 3700 / 200 = 18; scanned 250 of 200 gives 125, which is
            // capped to 100; total 0 keeps -1 and an indeterminate bar. The long multiply keeps
            // 100 times a large file count from overflowing an int.
            progress = job.total > 0 ? Math.min(100, (int) (100L * job.scanned / job.total)) : -1;
            viewUpdater.render();
            progressHandler.update();
        } else if (!jobSeen && SystemClock.elapsedRealtime() - scanStartTime < JOB_WAIT_MS) {
            // The service has not stored the new job yet.
            handler.sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_DELAY_MS);
        } else {
            // Reached when a job once seen has left the active states, or when no job appeared
            // within JOB_WAIT_MS. For example, an empty query 3 s after the start polls again,
            // while one 10.5 s after the start ends the scan here.
            onScanEnded();
        }
    }

    /**
     * Called by the main screen when it is shown (true) and when it is destroyed (false). The scan
     * is followed and shown only while a main screen exists.
     */
    public void setUiActive(boolean active, Activity activity) {
        if (active) {
            // Remembering the activity lets notifyStateChanged reselect fragments on it.
            uiActivity = new WeakReference<>(activity);
            if (scanningState == ScanningState.SCANNING) {
                // A scan that ran while no screen existed was not observed, so observing resumes
                // and an immediate refresh catches up with progress or the end that was missed.
                startObserving();
                refreshScanState();
            }
            if (stateChanged) {
                notifyStateChanged();
            }
        } else if (uiActivity.get() == activity) {
            // Only the activity that registered can clear itself. An older screen destroyed after
            // a newer one became active leaves the newer one in place.
            uiActivity = new WeakReference<>(null);
            stopObserving();
        }
    }

    private void stopScan() {
        if (scanningState != ScanningState.SCANNING) {
            return;
        }
        // The scanning service has no call to cancel a job, so the page stops following it; the
        // job's own result still arrives through the scan events.
        scanningState = ScanningState.IDLE;
        // Clears the started flag and the figures before notifying, so the page shows idle at
        // once.
        onIdle();
        notifyStateChanged();
    }

    private void onScanEnded() {
        // Stops observing before the state changes, so later changes to the job table do not
        // trigger refreshes for a finished scan.
        stopObserving();
        scanningState = ScanningState.FINISHED;
        finished = true;
        // With an unknown total the bar stays indeterminate rather than jumping to a completion it
        // never measured.
        if (totalFileCount > 0) {
            progress = 100;
        }
        // The stored INFECTION_STATUS also counts, so infections known from earlier still lead to
        // the infections fragment when this job found none.
        infectionPresent = infectedCount > 0
                || ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.INFECTION_STATUS);
        // Set together with infectionPresent, so the infections page opens its list once for each
        // scan with a finding.
        infectionListRequested = infectionPresent;
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.SCAN_STARTED, Boolean.FALSE);
        notifyStateChanged();
    }

    private void startObserving() {
        if (observing) {
            return;
        }
        final Context context = MobileSecurityApplication.getAppContext();
        try {
            // Observing descendants as well covers changes reported on row URIs below the content
            // URI.
            context.getContentResolver().registerContentObserver(AuthorityUris.getContentUri(context), true, jobObserver);
            observing = true;
        } catch (RuntimeException e) {
            // Without the provider the job is read on each refresh only.
            observing = false;
        }
        // Queued even when registration failed, so the job is still polled at least once.
        if (!handler.hasMessages(MSG_REFRESH)) {
            handler.sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_DELAY_MS);
        }
    }

    private void stopObserving() {
        if (observing) {
            MobileSecurityApplication.getAppContext().getContentResolver().unregisterContentObserver(jobObserver);
            observing = false;
        }
    }

    private static JobSnapshot queryActiveJob() {
        final Context context = MobileSecurityApplication.getAppContext();
        Cursor cursor = null;
        try {
            final Uri jobs = AuthorityUris.getContentUri(context);
            // Descending _id makes moveToFirst land on the newest active job.
            cursor = context.getContentResolver().query(jobs, JOB_PROJECTION, ACTIVE_JOB_SELECTION, null, "_id DESC");
            // A null cursor or an empty result both mean no active job.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            // Column indexes follow JOB_PROJECTION: 0 id, 1 item, 2 infected, 3 scanned, 4 total.
            return new JobSnapshot(cursor.getLong(0), cursor.getString(1), cursor.getInt(2),
                    cursor.getInt(3), cursor.getLong(4));
        } catch (RuntimeException e) {
            // A missing or refusing provider reads as "no active job".
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** One row of the scan job table. */
    private static final class JobSnapshot {
        final long id;
        final String item;
        final int infected;
        final int scanned;
        final long total;

        JobSnapshot(long id, String item, int infected, int scanned, long total) {
            this.id = id;
            this.item = item;
            this.infected = infected;
            this.scanned = scanned;
            this.total = total;
        }
    }

    /**
     * Writes the figures of the running scan into the views of the scanning page. The views are
     * held weakly; passing nulls detaches them.
     */
    public final class ViewUpdater {
        private WeakReference<TextView> infectedCountView = new WeakReference<>(null);
        private WeakReference<ProgressBar> progressBar = new WeakReference<>(null);
        private WeakReference<TextView> scannedCountView = new WeakReference<>(null);
        private WeakReference<TextView> detailText = new WeakReference<>(null);
        private WeakReference<TextView> counterText = new WeakReference<>(null);
        private WeakReference<TextView> summaryText = new WeakReference<>(null);

        /**
         * Replaces all six references at once, then draws immediately, so newly attached views
         * show the current figures without waiting for the next refresh.
         */
        public void update(TextView infectedCountView, ProgressBar progressBar, TextView scannedCountView,
                           TextView detailText, TextView counterText, TextView summaryText) {
            this.infectedCountView = new WeakReference<>(infectedCountView);
            this.progressBar = new WeakReference<>(progressBar);
            this.scannedCountView = new WeakReference<>(scannedCountView);
            this.detailText = new WeakReference<>(detailText);
            this.counterText = new WeakReference<>(counterText);
            this.summaryText = new WeakReference<>(summaryText);
            render();
        }

        void render() {
            // Called off the main thread it draws nothing; reset reposts itself first, so its
            // render runs on the main thread.
            if (Looper.myLooper() != handler.getLooper()) {
                return;
            }
            final TextView infected = infectedCountView.get();
            if (infected != null) {
                infected.setText(String.valueOf(infectedCount));
            }
            final ProgressBar bar = progressBar.get();
            if (bar != null) {
                // A negative progress means the total is still unknown, so the bar runs
                // indeterminate and its last value is left as it was.
                bar.setIndeterminate(progress < 0);
                if (progress >= 0) {
                    bar.setMax(100);
                    bar.setProgress(progress);
                }
            }
            final TextView scanned = scannedCountView.get();
            if (scanned != null) {
                scanned.setText(String.valueOf(selectedFileCount));
            }
            final TextView detail = detailText.get();
            if (detail != null) {
                detail.setText(currentItem == null ? "" : currentItem);
            }
            final TextView counter = counterText.get();
            if (counter != null) {
                // With a known total the counter reads, for example, "37 / 200"; before the total
                // is known it reads just "37".
                counter.setText(totalFileCount > 0
                        ? String.format(Locale.getDefault(), "%d / %d", selectedFileCount, totalFileCount)
                        : String.valueOf(selectedFileCount));
            }
            final TextView summary = summaryText.get();
            if (summary != null) {
                // The doubled percent sign prints a literal one, so 18 shows as "18 %"; an unknown
                // progress shows an empty summary.
                summary.setText(progress >= 0 ? String.format(Locale.getDefault(), "%d %%", progress) : "");
            }
        }
    }
}

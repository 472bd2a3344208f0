/*
 * Exposes the scan service's operations on top of several worker objects that share the
 * SqliteScanStore singleton. The public constructor saves the application context in a static
 * field, builds the notifier and runs initialize. initialize creates the callback lists, three
 * file-scan workers, one primary worker and a scheduler, marks unfinished stored jobs as done, and
 * starts their threads. File scans are spread over the three workers, while check, refresh, sync
 * and reset jobs all go to the primary worker. Removal and batch requests go to a RemovalHandler
 * created on first use.
 */
package app.scan;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.RemoteCallbackList;
import android.text.TextUtils;

import com.telteno.ufo.ScannerModuleInfo;
import com.telteno.ufo.SettingException;
import com.telteno.ufo.UltraLightServiceBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ScannerService extends ScanServiceStub
{
    public static boolean initialized = false;
    /**
     * Package-private so that ScheduledWorkThread and StopWorkThread can walk the same array.
     */
    ScanController[] workers;
    public ScanController primaryWorker;
    private RemovalHandler backgroundTask;
    private Settings2 settings;
    public final ScanNotifier notifier;
    public RemoteCallbackList<ScanCallback2> scanCallbacks;
    ScanScheduler2 scheduler;
    public RemoteCallbackList<ScanResultListener> statusCallbacks;
    public RemoteCallbackList<EventCallback> eventCallbacks;
    public List<ScanResolver> jobs;
    public boolean paused = false;
    /**
     * Guards paused for setPaused and isPaused, which may run on different threads.
     */
    public Object lock = new Object();
    /**
     * Set by the public constructor before initialize runs, which reads it through getContext().
     * Static, so the last constructed service sets it for every caller of getContext().
     */
    private static Context appContext;

    /**
     * Creates no callback lists, settings or notifier, and leaves a single null worker slot. No
     * threads are started.
     */
    protected ScannerService()
    {
        settings = null;
        notifier = null;
        workers = new ScanController[1];
        workers[0] = null;
        primaryWorker = null;
        scheduler = null;
    }

    public ScannerService(Context context, UltraLightServiceBase service)
    {
        appContext = context;
        notifier = new ScanNotifier(context, service);
        initialize();
    }

    private void initialize()
    {
        ServiceLocator2.init(ScannerService.getContext(), AppServices.getConfig(), new RetryBackoff());
        settings = Settings2.getInstance();
        statusCallbacks = new RemoteCallbackList<>();
        eventCallbacks = new RemoteCallbackList<>();
        scanCallbacks = new RemoteCallbackList<>();
        workers = new ScanController[3];
        // Every worker gets the same statusCallbacks list and the same store instance. A listener
        // registered later through registerStatusListener therefore reaches all of them.
        for (int i = 0; i < 3; i ++) workers[i] = new ScanController(statusCallbacks, notifier, SqliteScanStore.getInstance(getContext()));
        primaryWorker = new ScanController(statusCallbacks, notifier, SqliteScanStore.getInstance(getContext()));
        scheduler = new ScanScheduler2(notifier, SqliteScanStore.getInstance(getContext()), scanCallbacks);

        // jobs left in states 0 or 1 by the previous run are marked as finished with result 100
        SqliteScanStore store = SqliteScanStore.getInstance(getContext());
        ContentValues values = new ContentValues();
        values.put("c2", Integer.valueOf(3));
        values.put("c5", Integer.valueOf(100));
        StringBuilder where = new StringBuilder().append("c2 = 1 OR c2 = 0");
        // update returns the number of rows changed. Only when that is above zero is the store's
        // active-job value set to -1 and the count logged.
        int recovered = store.helper.update("t1", values, where.toString(), null);
        if (recovered > 0)
        {
            store.putLong(store.activeJobKey, -1L);
            String msg = String.format(Locale.US, "%d jobs were not completed properly last time service was running.", recovered);
            if (msg != null) Common.log("Ultralight", msg);
        }

        List<ScanResolver> list = new ArrayList<>();
        if (list.size() > 0)
        {
            jobs = list;
            list.size();
        }
        else jobs = null;

        backgroundTask = null;

        // Threads start only after all workers, the primary worker and the scheduler exist. The
        // loop relies on every slot filled above.
        for (Workers.WorkerBase worker: workers)
        {
            worker.thread.getId();
            worker.thread.start();
        }
        primaryWorker.thread.getId();
        primaryWorker.thread.start();

        scheduler.thread.getId();
        scheduler.thread.start();
    }

    public static Context getContext()
    {
        return appContext;
    }

    public final void scan(String filename, boolean daemon, boolean signals)
    {
        // The RemovalHandler and its thread are created on the first call to scan, addEntries,
        // removeEntries or scanBatch, and reused after that.
        if (backgroundTask == null)
        {
            backgroundTask = new RemovalHandler(notifier, SqliteScanStore.getInstance(getContext()), eventCallbacks);
            backgroundTask.thread.getId();
            backgroundTask.thread.start();
        }
        backgroundTask.enqueueFile(filename, daemon, signals);
    }

    @Override
    public final boolean addEntries(List<String> entries)
    {
        // A null or empty list returns false before any handler is created. removeEntries has no
        // such check and passes its list straight on.
        if (entries == null || entries.isEmpty()) return false;
        if (backgroundTask == null)
        {
            backgroundTask = new RemovalHandler(notifier, SqliteScanStore.getInstance(getContext()), eventCallbacks);
            backgroundTask.thread.getId();
            backgroundTask.thread.start();
        }
        // enqueueBatch returns a count, and the result is true only when that count is above zero.
        return backgroundTask.enqueueBatch(false, entries) > 0;
    }

    @Override
    public final boolean removeEntries(List<String> entries)
    {
        if (backgroundTask == null)
        {
            backgroundTask = new RemovalHandler(notifier, SqliteScanStore.getInstance(getContext()), eventCallbacks);
            backgroundTask.thread.getId();
            backgroundTask.thread.start();
        }
        return backgroundTask.enqueueBatch(true, entries) > 0;
    }

    @Override
    public final long queueScan(String filename)
    {
        checkCredentials();
        return queueScan(filename, false, false);
    }

    /**
     * A null filename returns 0 without queueing, and unlike queueScan(String) there is no
     * credential check. The first idle worker takes the job. Otherwise the worker with the
     * smallest queueSize takes it, and the strict less-than keeps the lowest index on ties.
     * Example: none idle with sizes 4, 2, 2 picks index 1.
     */
    public final long queueScan(String filename, boolean keepFile, boolean alwaysUpload)
    {
        if (filename != null)
        {
            int candidate = 0;
            int smallest = Integer.MAX_VALUE;
            for (int i = 0; i < workers.length; i ++)
            {
                if (workers[i].isIdle())
                {
                    return workers[i].enqueueJob(1, filename, false, keepFile, alwaysUpload, null);
                }
                int size = workers[i].queueSize();
                if (size < smallest)
                {
                    smallest = size;
                    candidate = i;
                }
            }
            return workers[candidate].enqueueJob(1, filename, false, keepFile, alwaysUpload, null);
        }
        return 0;
    }

    @Override
    public final long queueCheck(String sha, boolean cleanData)
    {
        checkCredentials();
        // The first enqueueJob argument is the job type each queue method passes: 1 for file
        // scans, 2 here, then 3, 4 and 5 for refresh, sync and reset. The third argument carries
        // each method's own flag.
        return sha != null ? primaryWorker.enqueueJob(2, sha, cleanData, false, false, jobs) : 0;
    }

    @Override
    public final long queueRefresh()
    {
        checkCredentials();
        return primaryWorker.enqueueJob(3, null, false, false, false, jobs);
    }

    @Override
    public final long queueSync(boolean download)
    {
        checkCredentials();
        return primaryWorker.enqueueJob(4, null, download, false, false, jobs);
    }

    @Override
    public final long queueReset(boolean keepDatabase)
    {
        checkCredentials();
        return primaryWorker.enqueueJob(5, null, keepDatabase, false, false, jobs);
    }

    @Override
    public final ScannerModuleInfo getModuleInfo()
    {
        return new ScannerModuleInfo("1.5.263901");
    }

    @Override
    public final void scheduleWork(long delay)
    {
        // Delays of zero or less are ignored. Otherwise a new thread passes the delay to every
        // worker.
        if (delay > 0) new ScheduledWorkThread(this, delay).start();
    }

    @Override
    public final boolean registerStatusListener(ScanResultListener listener)
    {
        return listener != null && statusCallbacks.register(listener);
    }

    @Override
    public final void unregisterStatusListener(ScanResultListener listener)
    {
        if (listener != null) statusCallbacks.unregister(listener);
    }

    @Override
    public final boolean setSetting(String key, boolean value)
    {
        if (key == null) return false;
        // Only the key ULSETT_a4 can be written without stored credentials. Any other key goes
        // through checkCredentials, which may throw.
        if (!key.equals("ULSETT_a4")) checkCredentials();
        return settings.putBoolean(key, value);
    }

    @Override
    public final boolean hasSetting(String key)
    {
        boolean result = false;
        // A SettingException is reported as the setting being absent.
        try { result = settings.containsSetting(key); } catch (SettingException ignore) { }
        return result;
    }

    @Override
    public final void scanBatch(long timestamp, boolean keepFiles)
    {
        if (backgroundTask == null)
        {
            backgroundTask = new RemovalHandler(notifier, SqliteScanStore.getInstance(getContext()), eventCallbacks);
            backgroundTask.thread.getId();
            backgroundTask.thread.start();
        }
        backgroundTask.enqueueMediaDelete(timestamp, keepFiles);
    }

    @Override
    public final boolean setAccountToken(String accountToken)
    {
        return settings.putString("ULSETT_z19", accountToken);
    }

    @Override
    public final boolean setCredentials(String username, String password)
    {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) return false;
        try
        {
            // Because of &&, the password is written only if the username write succeeds. A
            // SettingException returns false, even if the username was already stored.
            return settings.putString("ULSETT_z13", username)
                    && settings.putString("ULSETT_z14", password);
        }
        catch (SettingException ignore) { return false; }
    }

    @Override
    public final void startWorkers()
    {
        // Calls start() on each controller on a new thread, so the caller does not wait. The
        // controllers' own threads were already started in initialize.
        new Thread()
        {
            @Override
            public final void run()
            {
                for (ScanController worker: workers) worker.start();
                primaryWorker.start();
            }
        }.start();
    }

    private void checkCredentials()
    {
        if (!TextUtils.isEmpty("https://api.auth.example/v1/tokens"))
        {
            // Throws only when the auth token is empty and at least one of username or password is
            // empty. A token alone passes, and so do both username and password without a token.
            boolean noDeviceAccount = settings.getString("ULSETT_z13").equals("");
            boolean noDevicePin = settings.getString("ULSETT_z14").equals("");
            boolean noAccountToken = settings.getString("ULSETT_z36").equals("");
            if ((noDeviceAccount || noDevicePin) && noAccountToken)
            {
                throw new IllegalStateException("Username or password for the service not set.", null);
            }
        }
    }

    @Override
    public final void setIntent(Intent intent)
    {
        notifier.launchIntent = intent;
        // The intent is saved as a URI string, or as an empty string when it is null.
        settings.putString("ULSETT_z16", intent != null ? intent.toUri(0) : "");
    }

    @Override
    public final boolean registerEventListener(EventCallback listener)
    {
        boolean result = false;
        if (listener != null)
        {
            result = eventCallbacks.register(listener);
            // A handler that already exists gets the new listener directly. One created later
            // receives eventCallbacks in its constructor.
            if (result && backgroundTask != null) backgroundTask.registerCallback(listener);
        }
        return result;
    }

    @Override
    public final void unregisterEventListener(EventCallback listener)
    {
        if (listener != null) eventCallbacks.unregister(listener);
    }

    @Override
    public final boolean setScanMode(int mode)
    {
        // Accepts only modes 0, 1 and 2. Anything else returns false without writing.
        return !(mode != 0 && mode != 1 && mode != 2)
                && settings.putInt("ULSETT_z27", mode);
    }

    @Override
    public final boolean setScanOption(long option)
    {
        // Accepts only 0 and 1. Any other value returns false without writing.
        return !(option != 0L && option != 1L)
                && settings.putLong("ULSETT_z29", option);
    }

    @Override
    public final boolean setAuthToken(String token)
    {
        // An empty token returns false with nothing written. Otherwise ULSETT_z27 is set to 2
        // before the token is stored, and the token is not written if that first write fails.
        return !TextUtils.isEmpty(token) && settings.putLong("ULSETT_z27", 2L)
                && settings.putString("ULSETT_z36", token);
    }

    @Override
    public final boolean postLogEntry(LogEntry entry)
    {
        if (entry == null) return false;
        else
        {
            Common.log(entry);
            return true;
        }
    }

    @Override
    public final boolean registerScanListener(ScanCallback2 listener)
    {
        return listener != null && scanCallbacks.register(listener);
    }

    @Override
    public final void unregisterScanListener(ScanCallback2 listener)
    {
        if (listener != null) scanCallbacks.unregister(listener);
    }

    @Override
    public final long getPendingCount()
    {
        checkCredentials();
        return scheduler.getPendingCount();
    }

    @Override
    public final void processPending(final long maxTime)
    {
        // Negative limits are ignored and zero is passed on. The work runs on a new thread, so
        // this call returns at once.
        if (maxTime < 0) return;
        new Thread()
        {
            @Override
            public final void run()
            {
                scheduler.processPending(maxTime);
            }
        }.start();
    }

    @Override
    public final void setPaused(boolean state)
    {
        synchronized (lock)
        {
            paused = state;
        }
    }

    @Override
    public final boolean showNotification(Notification note, int id)
    {
        boolean result = true;
        // A null notification or an id of 0 returns false and changes nothing.
        if (note != null && id != 0)
        {
            notifier.notification = note;
            Settings2.getInstance().putBoolean("ULSETT_z33", true);
            notifier.service.postNotification(id, note);
            // Notification.getChannelId exists only from API 26, hence the version check.
            if (Build.VERSION.SDK_INT >= 26)
            {
                // remember the channel and store the notification id when it changed
                String channelId = note.getChannelId();
                if (!TextUtils.isEmpty(channelId) && id != 0)
                {
                    Settings2 prefs = Settings2.getInstance();
                    prefs.putString("ULSETT_z39", channelId);
                    // The stored id changes only when a value is already cached under ULSETT_z38
                    // and differs from id. It is written through the SharedPreferences editor and
                    // copied into the cache only if commit succeeds.
                    if (prefs.cache.containsKey("ULSETT_z38") && prefs.getInt("ULSETT_z38") != id)
                    {
                        SharedPreferences.Editor editor = prefs.preferences.edit();
                        editor.putInt("ULSETT_z38", id);
                        if (editor.commit()) prefs.cacheValue("ULSETT_z38", Integer.valueOf(id));
                    }
                }
            }
        }
        else result = false;
        return result;
    }

    @Override
    public final void hideNotification()
    {
        Settings2.getInstance().putBoolean("ULSETT_z33", false);
        notifier.notification = null;
        // While the notifier is in the foreground, the notification is replaced rather than
        // cleared. The replacement is rebuilt from the app label and posted under id 342424.
        if (notifier.foreground)
        {
            Notification note = notifier.buildNotification(notifier.appLabel, notifier.builder);
            notifier.service.postNotification(342424, note);
        }
        else notifier.service.clearNotification();
    }

    public final boolean isPaused()
    {
        synchronized (lock)
        {
            return paused;
        }
    }

    @Override
    public final boolean addExclusion(String path)
    {
        return !TextUtils.isEmpty(path) && settings.putString("ULSETT_z37", path);
    }

    public static void updateLastRun()
    {
        // Calls deleteOlderThan on the shared store with the current time, and does nothing else.
        SqliteScanStore.getInstance(getContext()).deleteOlderThan(System.currentTimeMillis());
    }
    /**
     * Each result has a fixed numeric code, from 1 to 13 in declaration order.
     */
    public enum ScanResult
    {
        ERROR(1),
        UNKNOWN(2),
        CLEAN(3),
        INFECTED(4),
        INFECTED_PUA(5),
        CANCELLED(6),
        EXPIRED(7),
        UNKNOWN_PARTIAL(8),
        AUTHENTICATION_ERROR(9),
        USE_SKELETON(10),
        UNKNOWN_SKIPPED(11),
        IDLE_SCAN_SIZE_LIMIT_EXCEEDED(12),
        ERROR_NO_NETWORK(13);

        public final int code;

        ScanResult(int code)
        {
            this.code = code;
        }
    }

    public final boolean isIdle()
    {
        boolean allIdle = true;
        for (ScanController worker : workers)
        {
            // Once any worker is busy, allIdle stays false for the rest of the loop.
            if (!allIdle || !worker.isIdle()) allIdle = false;
        }
        // True only if all three workers, the primary worker and the scheduler report idle.
        return allIdle && primaryWorker.isIdle() && scheduler.isIdle();
    }
}

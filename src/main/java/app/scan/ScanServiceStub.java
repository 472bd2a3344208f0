/*
 * Splits the service into two halves: abstract methods the concrete service implements, and
 * app-facing methods written entirely in terms of those, so a subclass only supplies the engine
 * half. Log forwarding is the only state kept here: registerLogger adds to a callback list and
 * installs a Logger sink that writes to logcat and then fans each record out through tell.
 */
package app.scan;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.telteno.ufo.ScannerModuleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the scan engine's binder (ScannerService), in the shape of an aidl stub: the engine's
 * own calls are abstract here, and the calls the app makes through {@link ScanCallback}
 * (VirusScanManager) are carried out with them: startScan runs the full scan (installed apps, then
 * storage), checkPath answers from the infection records, removeItem and queueRemoval add and
 * drop listeners of removals, reportInfections hands infected paths to the removal handler,
 * setServerUrl stores the authentication server, and registerLogger passes the engine's log on.
 * The engine runs in the app's process, so a bound binder is this object.
 */
public abstract class ScanServiceStub extends ScanCallback.ScanServiceStub {

    /**
     * Guarded by its own monitor in tell, because a RemoteCallbackList broadcast cannot begin
     * while another one is still open.
     */
    private final RemoteCallbackList<LogListener> logListeners = new RemoteCallbackList<>();

    // --- the engine's calls (ScannerService) ---

    public abstract boolean addEntries(List<String> entries);

    public abstract boolean removeEntries(List<String> entries);

    public abstract long queueScan(String filename);

    public abstract long queueCheck(String sha, boolean cleanData);

    public abstract long queueRefresh();

    public abstract long queueSync(boolean download);

    public abstract long queueReset(boolean keepDatabase);

    public abstract ScannerModuleInfo getModuleInfo();

    public abstract void scheduleWork(long delay);

    @Override
    public abstract boolean registerStatusListener(ScanResultListener listener);

    @Override
    public abstract void unregisterStatusListener(ScanResultListener listener);

    @Override
    public abstract boolean setSetting(String key, boolean value);

    public abstract boolean hasSetting(String key);

    public abstract void scanBatch(long timestamp, boolean keepFiles);

    public abstract boolean setAccountToken(String accountToken);

    @Override
    public abstract boolean setCredentials(String username, String password);

    public abstract void startWorkers();

    @Override
    public abstract void setIntent(Intent intent);

    public abstract boolean registerEventListener(EventCallback listener);

    public abstract void unregisterEventListener(EventCallback listener);

    public abstract boolean setScanMode(int mode);

    public abstract boolean setScanOption(long option);

    public abstract boolean setAuthToken(String token);

    public abstract boolean postLogEntry(LogEntry entry);

    public abstract boolean registerScanListener(ScanCallback2 listener);

    public abstract void unregisterScanListener(ScanCallback2 listener);

    public abstract long getPendingCount();

    public abstract void processPending(long maxTime);

    public abstract void setPaused(boolean state);

    public abstract boolean showNotification(Notification note, int id);

    public abstract void hideNotification();

    public abstract boolean addExclusion(String path);

    // --- the app's calls (ScanCallback) ---

    /** Every log record of the engine also goes to the listener (priority, tag, message). */
    @Override
    public void registerLogger(LogListener listener) {
        // A null listener is ignored and installs no sink.
        if (listener == null) {
            return;
        }
        logListeners.register(listener);
        // Each registration installs a fresh sink that replaces the previous one. All sinks act
        // alike and broadcast to every registered listener, so one sink serves them all.
        Logger.setLogger(new Logger.LogSink() {
            @Override
            public void log(int level, String tag, String message) {
                // String.valueOf turns a null message into the text "null" for logcat, while
                // listeners get the message as it was.
                Log.println(level, tag, String.valueOf(message));
                tell(level, tag, message);
            }

            @Override
            public void warn(String tag, String message) {
                Log.w(tag, String.valueOf(message));
                tell(Log.WARN, tag, message);
            }
        });
    }

    private void tell(int level, String tag, String message) {
        synchronized (logListeners) {
            // Walks the broadcast snapshot from its count down to 1, reading index i - 1. Every
            // beginBroadcast must be followed by finishBroadcast, or the next broadcast fails.
            for (int i = logListeners.beginBroadcast(); i > 0; i--) {
                logListeners.getBroadcastItem(i - 1).onLog(level, tag, message);
            }
            logListeners.finishBroadcast();
        }
    }

    @Override
    public Session getSession() {
        // A new Session is built around the current token on every call, so callers see a changed
        // token at their next call.
        return new Session(AuthSession.getSessionToken());
    }

    /** The full scan: installed apps, then storage. */
    @Override
    public void startScan() {
        // The job id that queueReset returns is dropped, and keepDatabase is false.
        queueReset(false);
    }

    /**
     * The engine takes its verdicts from the cloud, so its definitions are current while it holds
     * a session with its servers: 0 then, 1 when it has none (the download flag has nothing to
     * fetch).
     */
    @Override
    public long checkVirusDb(boolean download) {
        return AuthSession.getSessionToken().isEmpty() ? 1L : 0L;
    }

    /** The number of live infections recorded at the path; 0 means clean. */
    @Override
    public long checkPath(String path, boolean deep) {
        // deep is not used; the count comes from queryByName alone.
        if (path == null) {
            return 0L;
        }
        Cursor cursor = SqliteScanStore.getInstance(ScannerService.getContext()).queryByName(path);
        if (cursor == null) {
            return 0L;
        }
        // The finally block closes the cursor once the count is taken, and also if getCount
        // throws.
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Override
    public boolean removeItem(EventCallback callback) {
        return registerEventListener(callback);
    }

    @Override
    public void queueRemoval(EventCallback callback) {
        unregisterEventListener(callback);
    }

    @Override
    public boolean reportInfections(List<String> paths) {
        // A null list returns false without reaching the engine. A copy is passed, so later
        // changes to the caller's list don't reach addEntries.
        return paths != null && addEntries(new ArrayList<>(paths));
    }

    @Override
    public void setServerUrl(String url) {
        addExclusion(url);
    }
}

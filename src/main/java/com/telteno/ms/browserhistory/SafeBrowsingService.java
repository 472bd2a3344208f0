/*
 * Runs all history work on one background HandlerThread. onStartCommand and onDestroy only post
 * tasks to it, so the browser and observer lists are touched by that thread alone. watch creates
 * the readable browsers once, registers a content observer on each history URI and checks each one
 * at once; every later change runs check again. check walks the history cursor, passes each item
 * to the browser's processor and looks up visited addresses, while registered callbacks receive
 * percent progress. unwatch drops observers and browsers, so a later watch starts over.
 */
package com.telteno.ms.browserhistory;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.reputation.WebReputationManager;
import com.telteno.ms.ui.BrowsingWarningActivity;

import java.util.ArrayList;
import java.util.List;

import app.scan.ProtectionFeature;

/**
 * Checks the history of the browsers that BrowserItem can read (possible only below API 23, where
 * ProtectionManager starts this service). Each visited address is looked up with
 * WebReputationManager; a blocked one is reported to the browser's tracking and opens the block
 * page. Bound clients hear the progress of each check. Actions: CONFIGURE
 * (extra "settings.is.enabled") turns the watching on or off, RESET forgets what was seen.
 */
public class SafeBrowsingService extends Service {
    private static final String ACTION_CONFIGURE = "com.telteno.ms.browserhistory.action.CONFIGURE";
    private static final String ACTION_RESET = "com.telteno.ms.browserhistory.action.RESET";
    private static final String EXTRA_ENABLED = "settings.is.enabled";

    /** The packages whose history BrowserItem reads (its own constants are private). */
    private static final String[] HISTORY_BROWSERS = {
            "com.android.chrome", "com.sec.android.app.sbrowser",
            "com.google.android.browser", "com.android.browser"};

    /**
     * Holds the bound clients' callbacks and forgets a client whose process dies; kill in
     * onDestroy empties it.
     */
    private final RemoteCallbackList<ISafeBrowsingServiceCallback> callbacks = new RemoteCallbackList<>();
    /**
     * browsers and observers change only on the handler thread and are always cleared together.
     */
    private final List<BrowserItem> browsers = new ArrayList<>();
    private final List<ContentObserver> observers = new ArrayList<>();
    /**
     * Created in onCreate, which runs before any start command, so handler is set when
     * onStartCommand posts to it.
     */
    private HandlerThread thread;
    private Handler handler;

    private final ISafeBrowsingService.Stub binder = new ISafeBrowsingService.Stub() {
        @Override
        public void registerCallback(ISafeBrowsingServiceCallback callback) {
            // A null callback is ignored rather than stored.
            if (callback != null) {
                callbacks.register(callback);
            }
        }

        @Override
        public void unregisterCallback(ISafeBrowsingServiceCallback callback) {
            if (callback != null) {
                callbacks.unregister(callback);
            }
        }

        @Override
        public List<String> getAllowedPackages() {
            // Only installed packages are returned; a missing one throws NameNotFoundException and
            // is skipped.
            List<String> installed = new ArrayList<>();
            PackageManager pm = getPackageManager();
            for (String pkg : HISTORY_BROWSERS) {
                try {
                    pm.getPackageInfo(pkg, 0);
                    installed.add(pkg);
                } catch (PackageManager.NameNotFoundException e) {
                    // not installed
                }
            }
            return installed;
        }
    };

    /** Starts the service with the enabled state taken from the browsing-protection feature. */
    public static void start() {
        Context context = MobileSecurityApplication.getContext();
        context.startService(new Intent(context, SafeBrowsingService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("SafeBrowsingService");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        // Posted to the service thread so a reset cannot run in the middle of a check; with no
        // browsers watched it does nothing.
        if (ACTION_RESET.equals(action)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (BrowserItem item : browsers) {
                        item.getBrowser().reset();
                    }
                }
            });
            return START_NOT_STICKY;
        }
        // An explicit extra wins. Without one, including the null intent of a sticky restart, the
        // feature's current state decides.
        final boolean enabled = intent != null && intent.hasExtra(EXTRA_ENABLED)
                ? intent.getBooleanExtra(EXTRA_ENABLED, false)
                : ProtectionFeature.BROWSING_PROTECTION.isActive(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    watch();
                } else {
                    unwatch();
                    // Runs after unwatch on the same thread, so the observers are gone before the
                    // service stops.
                    stopSelf();
                }
            }
        });
        // Sticky, so the system restarts the service with a null intent, which then reads the
        // feature state again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // unwatch is posted first; quitSafely then lets already queued tasks, this one included,
        // finish before the thread ends.
        handler.post(new Runnable() {
            @Override
            public void run() {
                unwatch();
            }
        });
        thread.quitSafely();
        callbacks.kill();
        super.onDestroy();
    }

    // Runs on the service thread: picks up the readable browsers once, then checks on each change.
    private void watch() {
        // A second enable while already watching does nothing, so observers are never registered
        // twice.
        if (!browsers.isEmpty()) {
            return;
        }
        // 1 is Chrome, 2 the default browser, as BrowserItem.create knows them.
        for (int type = 1; type <= 2; type++) {
            final BrowserItem item = BrowserItem.create(this, type);
            if (item == null) {
                continue;
            }
            browsers.add(item);
            // The observer runs on handler, so checks caused by a change also run on the service
            // thread, one at a time.
            ContentObserver observer = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    check(item);
                }
            };
            // true also reports changes to URIs below the base URI.
            getContentResolver().registerContentObserver(item.getBrowser().getBaseUri(), true, observer);
            observers.add(observer);
            // Checks the existing history at once instead of waiting for the first change.
            check(item);
        }
    }

    private void unwatch() {
        for (ContentObserver observer : observers) {
            getContentResolver().unregisterContentObserver(observer);
        }
        observers.clear();
        browsers.clear();
    }

    private void check(BrowserItem item) {
        final BrowserItem.SupportedBrowser browser = item.getBrowser();
        BrowserItem.SupportedBrowser.IProcessorVisitor visitor = new BrowserItem.SupportedBrowser.IProcessorVisitor() {
            @Override
            public void onItem(final BrowserItem.HistoryItem historyItem) {
                // The answer may arrive later. An action of 2 or more reports the browser as
                // malicious and opens the warning page with that address.
                WebReputationManager.check(historyItem.getUrl(), (tuple, responses) -> {
                    if (tuple.action >= 2) {
                        browser.reportMalicious(SafeBrowsingService.this);
                        startActivity(new Intent(SafeBrowsingService.this, BrowsingWarningActivity.class)
                                .putExtra("extra_url", historyItem.getUrl()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                });
            }

            @Override
            public void onComplete() {
            }
        };
        Cursor cursor;
        try {
            cursor = browser.query(getContentResolver());
        } catch (SecurityException e) {
            // The browser no longer lets other apps read its history.
            cursor = null;
        }
        if (cursor == null) {
            return;
        }
        try {
            // count turns the number of items done into a percent; 3 rows give 33, 66 and 100.
            // With 0 rows the loop never runs, so there is no division by zero and only the final
            // state is sent.
            int count = cursor.getCount();
            int done = 0;
            // -1 is never a percent, so the first row always reports. Later rows report only when
            // the whole percent changes, so 1000 rows send 100 updates, not 1000.
            int reported = -1;
            while (cursor.moveToNext()) {
                browser.processItem(browser.toHistoryItem(cursor), visitor);
                int percent = ++done * 100 / count;
                if (percent != reported) {
                    reported = percent;
                    reportProgress(0, percent);
                }
            }
            // finish gets the visitor after all rows, and the cursor is closed even if processing
            // throws.
            browser.finish(visitor);
        } finally {
            cursor.close();
        }
        // State 1 at 100 follows every walk of a cursor, even an empty one.
        reportProgress(1, 100);
    }

    private void reportProgress(int state, int progress) {
        // beginBroadcast takes a snapshot of the callbacks. finishBroadcast must follow even if a
        // call throws, or the next beginBroadcast fails.
        int n = callbacks.beginBroadcast();
        try {
            for (int i = 0; i < n; i++) {
                try {
                    callbacks.getBroadcastItem(i).onProgress(state, progress);
                } catch (RemoteException e) {
                    // the client is gone; RemoteCallbackList drops it
                }
            }
        } finally {
            callbacks.finishBroadcast();
        }
    }
}

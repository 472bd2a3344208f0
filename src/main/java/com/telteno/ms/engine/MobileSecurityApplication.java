/*
 * Keeps the single Application object in a static field, which backs getInstance and the context
 * getters. onCreate runs init synchronously, so process start waits for settings, licence state,
 * upgrade steps and protection start. The outcome is stored under the object's lock together with
 * a list of waiting observers. onInitDone takes a copy of that list, empties it and posts one
 * runnable that delivers the result on the main thread. onUninstallFinished resets the stored
 * outcome and runs init again, and shutdown drops the observers and every pending post.
 */
package com.telteno.ms.engine;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;

import java.util.ArrayList;
import java.util.List;

import app.scan.DeviceLimitState;
import app.scan.PendingRequest;
import app.scan.ProtectionManager;

/**
 * The application named in the manifest; it gives the app's context to the code that has none.
 * At start it creates the app's settings, its licence state and, when a licence state is stored,
 * starts protection (which then runs on its own thread). The result of this init (0 on success, a
 * negative code on failure) goes to the init observers on the main thread; an observer that
 * registers after init hears the result at once.
 */
public class MobileSecurityApplication extends Application {
    /** Init result: init failed with an unexpected error (the splash screen shows error 101). */
    public static final int INIT_ERROR_GENERIC = -100;

    private static final String TAG = "MobileSecurityApp";

    private static MobileSecurityApplication instance;

    /**
     * Bound to the main looper, so posted deliveries run on the UI thread whatever thread finished
     * init.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<IApplicationInitObserver> initObservers = new ArrayList<>();
    /** Whether init has run to its end. */
    private boolean initialized = false;
    /**
     * Read only together with initialized, under the object's lock; a negative value is a failure
     * code such as INIT_ERROR_GENERIC.
     */
    private int initResult = 0;
    private Object initArgs = null;

    /** Hears the result of the application's init. */
    public interface IApplicationInitObserver {
        /**
         * @param result 0 when init succeeded, a negative code otherwise
         * @param args   details of the failure, or null
         */
        void onInitResult(int result, Object args);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        runInit();
    }

    public static MobileSecurityApplication getInstance() {
        return instance;
    }

    /**
     * Until onCreate has set instance, getContext returns null and getAppContext throws a
     * NullPointerException.
     */
    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /** True while the initial EULA has not been accepted, that is before the app was first set up. */
    public boolean isFirstRun() {
        return !ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED);
    }

    /** True once init has ended with success. */
    public synchronized boolean isInitialized() {
        return initialized && initResult >= 0;
    }

    /**
     * Registers an observer of the init result. When init has already ended, the observer hears
     * the result at once, on the calling thread. Duplicates are ignored.
     */
    public void registerInitObserver(IApplicationInitObserver observer) {
        int result;
        Object args;
        // The flag check and the add share one lock, so an observer either joins the list before
        // onInitDone takes its copy or sees the stored result; it cannot miss both.
        synchronized (this) {
            if (!initialized) {
                if (!initObservers.contains(observer)) {
                    initObservers.add(observer);
                }
                return;
            }
            result = initResult;
            args = initArgs;
        }
        // Called outside the lock, so the observer can call back into this object without blocking
        // on it.
        observer.onInitResult(result, args);
    }

    public synchronized void unregisterInitObserver(IApplicationInitObserver observer) {
        initObservers.remove(observer);
    }

    /**
     * Called after the user asked to remove a conflicting version of the app: init runs again, so
     * observers get a fresh result.
     */
    public void onUninstallFinished() {
        synchronized (this) {
            // Observers that register between this reset and the end of runInit are queued again
            // and do not hear the old result.
            initialized = false;
            initResult = 0;
            initArgs = null;
        }
        runInit();
    }

    /**
     * The app is about to close: observers are dropped and results still on their way are not
     * delivered.
     */
    public void shutdown() {
        synchronized (this) {
            initObservers.clear();
        }
        // With null, every pending runnable of this handler is removed, including a delivery that
        // onInitDone already posted.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** Ends the application: shutdown, then the process is killed (the call does not return). */
    public void exit() {
        shutdown();
        Process.killProcess(Process.myPid());
    }

    /** Runs init on the calling thread; the observers hear the result on the main thread. */
    private void runInit() {
        int result = 0;
        try {
            init();
        } catch (RuntimeException e) {
            Log.e(TAG, "Application init failed", e);
            // Only a RuntimeException becomes the generic error, and args stay null.
            result = INIT_ERROR_GENERIC;
        }
        onInitDone(result, null);
    }

    /**
     * Creates the app's settings and licence state, runs the upgrade steps when the OS or the app
     * version changed since the last start, and starts protection when a licence state is stored.
     */
    private void init() {
        // The debug log: each level's lines go to the app's files, which the about screen's debug
        // panel shares.
        PendingRequest.logFilePattern = new java.io.File(getFilesDir(), "fsdump.%d.dat").getPath();
        PendingRequest.configure("I;W;E", getString(com.telteno.ms.R.string.log_support_email));
        // Settings come first, then update information and licence state, then the upgrade steps;
        // protection starts only after all of them.
        ApplicationSettings.getInstance();
        FsmsUpdateInformation updateInformation = FsmsUpdateInformation.getInstance(this);
        DeviceLimitState.getInstance();
        applyUpgrades();
        // An Undefined state means the app was never activated: protection starts after activation.
        if (updateInformation.getState() != ServiceState.Undefined) {
            ProtectionManager.getInstance().startProtection(false, false);
        }
    }

    private void applyUpgrades() {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        int appVersion = 0;
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
        }
        UpgradeInformation upgrade = new UpgradeInformation(settings.getInt(ApplicationSettings.Key.LAST_KNOWN_OS_API_VERSION),
                Build.VERSION.SDK_INT, settings.getInt(ApplicationSettings.Key.APP_VERSION), appVersion);
        // Example: a stored OS API of 30 and a device now at 33 run every step, even when the app
        // version is unchanged.
        if (upgrade.previousOsApi != upgrade.currentOsApi || upgrade.previousAppVersion != upgrade.currentAppVersion) {
            // Steps run in the enum's declaration order, and each sees the same before and after
            // values.
            for (UpgradeInformationHandler step : UpgradeInformationHandler.values()) {
                step.applyUpgrade(this, upgrade);
            }
        }
    }

    private void onInitDone(final int result, final Object args) {
        final List<IApplicationInitObserver> observers;
        synchronized (this) {
            initialized = true;
            initResult = result;
            initArgs = args;
            // The copy lets the list be emptied under the lock while delivery happens later on the
            // main thread, so each registration hears one result.
            observers = new ArrayList<>(initObservers);
            initObservers.clear();
        }
        // With no observers nothing is posted; later registrations read the stored result
        // directly.
        if (!observers.isEmpty()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (IApplicationInitObserver observer : observers) {
                        observer.onInitResult(result, args);
                    }
                }
            });
        }
    }
}

/*
 * Resets static state between Robolectric tests by reflection and provides helpers the tests
 * share. restart sets the listed singleton fields to null and clears flags and JobIntentService's
 * per-service enqueuers. It also rebuilds the objects that hold an old application context and
 * points DeviceLimitState at the new licence store. storeLicence and clearLicence write and reset
 * that store, while bindEngine and startWorkAsServices change how services are reached. waitFor
 * and useUnmeteredNetwork drive the looper and the network callbacks. Every reflective failure
 * becomes an AssertionError, so a renamed class or field fails the test at once.
 */
package com.telteno.ms;

import java.lang.reflect.Field;

/**
 * Robolectric starts a new application for each test, but static singletons outlive it: drop
 * them, as a new process would.
 */
public final class AppState {
    /**
     * Each pair is a class name and a static field that restart sets to null; classes are looked
     * up by name, so a wrong entry fails only when the test runs.
     */
    private static final String[][] SINGLETONS = {
            {"com.telteno.ms.settings.ApplicationSettings", "INSTANCE"},
            {"com.telteno.parentalcontrol.ParentalControlSettings", "instance"},
            {"com.telteno.ms.settings.FsmsUpdateInformation", "instance"},
            {"app.scan.NtpClock", "instance"},
            {"app.scan.AntiTheftSettings", "instance"},
            {"com.telteno.ms.tracking.TrackingHelper", "instance"},
            {"com.telteno.ms.doorman.DoormanHelper", "instance"},
            {"app.scan.ProtectionManager", "instance"},
            {"com.telteno.ms.engine.ProtectionService", "running"},
            {"app.scan.PauseTimer", "instance"},
            {"app.scan.Settings2", "instance"},
            {"app.scan.UsageTracker", "instance"},
            {"app.scan.SqliteScanStore", "instance"},
            {"app.scan.CacheDatabase", "instance"},
            {"app.scan.AppServices", "instance"},
            {"app.scan.NetworkMonitor", "probe"},
            {"app.scan.ServiceLocator2", "instance"},
            {"app.scan.AuthSession", "currentToken"},
            {"app.scan.LocationProviderWatcher", "instance"},
            {"app.scan.UserPresentReceiver", "instance"},
            {"com.telteno.ms.ups.UpsManager", "instance"},
            {"app.scan.DoormanClient", "defaultRegistry"},
            {"app.scan.StartupTask", "wifiStates"},
    };

    private AppState() {
    }

    /** A new start whose screens open behind the installation check, with the scan engine left out. */
    public static void restartScreens() {
        // restart runs first, so the installation mark and the unbindable component are applied on
        // top of the restarted state.
        restart();
        markInstallationChecked();
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new android.content.ComponentName(org.robolectric.RuntimeEnvironment.getApplication(), "com.telteno.ufo.UltralightService"));
    }

    /** Marks the installation check fresh, as its own dialog listener does, so screens start behind it. */
    public static void markInstallationChecked() {
        try {
            // lastCheckTime is static, so set(null, ...) writes the class's value; the current
            // time makes the check look just done.
            Field field = Class.forName("app.scan.InstallVerifier").getDeclaredField("lastCheckTime");
            field.setAccessible(true);
            field.set(null, System.currentTimeMillis());
        } catch (ReflectiveOperationException e) {
            // A missing class or field means a broken setup, so it fails the test instead of being
            // ignored.
            throw new AssertionError(e);
        }
    }

    public static void restart() {
        try {
            // Each entry only becomes null, so the order of the table makes no difference.
            for (String[] singleton : SINGLETONS) {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
            String[][] flags = {
                    {"com.telteno.ms.ui.AppDialog$LocalDialog", "dialogShowing"},
                    {"com.telteno.ms.engine.ProtectionService", "foregroundWanted"},
                    {"app.scan.FcmHelper", "registered"},
            };
            // The security-code cache object is kept; only its authenticated flag is reset.
            com.telteno.ms.engine.SecurityCodeCache.getInstance().authenticated = false;
            // JobIntentService keeps each service's job scheduler, of the old application
            Field enqueuers = Class.forName("androidx.core.app.JobIntentService").getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
            // Field.set unboxes the false for primitive boolean fields.
            for (String[] flag : flags) {
                Field field = Class.forName(flag[0]).getDeclaredField(flag[1]);
                field.setAccessible(true);
                field.set(null, false);
            }
            // protection's start marks the network tracker
            Class.forName("app.scan.ProtectionStateTracker").getMethod("resume")
                    .invoke(Class.forName("app.scan.ProtectionStateTracker").getMethod("getInstance").invoke(null));
            // anti-theft's managers hold the context of the application they were made in
            for (String name : new String[] {"app.scan.AntiTheftManager", "app.scan.DeviceAdminHelper", "app.scan.ScreenTimeoutManager"}) {
                // Each manager gets a new instance from its declared no-argument constructor
                // (setAccessible allows a non-public one), made while the current application is
                // in place.
                java.lang.reflect.Constructor<?> make = Class.forName(name).getDeclaredConstructor();
                make.setAccessible(true);
                Field field = Class.forName(name).getDeclaredField("INSTANCE");
                field.setAccessible(true);
                field.set(null, make.newInstance());
            }
            // the update schedule holds the context of the application it was made in
            Field scheduler = Class.forName("app.scan.UpdateScheduler").getDeclaredField("instance");
            scheduler.setAccessible(true);
            scheduler.set(null, Class.forName("app.scan.UpdateScheduler2").getConstructor().newInstance());
            // the licence state lives as long as the class: hand it the new store
            Class<?> limits = Class.forName("app.scan.DeviceLimitState");
            // DeviceLimitState is kept and only its public updateInfo field is replaced.
            Object state = limits.getMethod("getInstance").invoke(null);
            Class<?> store = Class.forName("com.telteno.ms.settings.FsmsUpdateInformation");
            // This runs after the loop has nulled FsmsUpdateInformation's instance, so getInstance
            // is asked again with the current application.
            limits.getField("updateInfo").set(state, store.getMethod("getInstance", android.content.Context.class)
                    .invoke(null, org.robolectric.RuntimeEnvironment.getApplication()));
        } catch (ReflectiveOperationException e) {
            // Also covers failures thrown inside the invoked methods and constructors, which
            // arrive as InvocationTargetException.
            throw new AssertionError(e);
        }
    }

    /**
     * Has JobIntentService hand the service's work to startService, as it does before Android 8
     * (Robolectric's job scheduler drops enqueued work), so a test can take it from the started
     * services and give it to the service.
     */
    public static void startWorkAsServices(Class<?> service) {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.ComponentName name = new android.content.ComponentName(app, service);
        try {
            // One CompatWorkEnqueuer is made for this component with the application context.
            java.lang.reflect.Constructor<?> make = Class.forName("androidx.core.app.JobIntentService$CompatWorkEnqueuer")
                    .getDeclaredConstructor(android.content.Context.class, android.content.ComponentName.class);
            make.setAccessible(true);
            Field enqueuers = Class.forName("androidx.core.app.JobIntentService").getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((java.util.Map<Object, Object>) enqueuers.get(null)).put(name, make.newInstance(app, name));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Stores a licence state as activation does, then lets the licence state refresh. */
    public static void storeLicence(com.telteno.ms.settings.ServiceState state, long expiry) {
        com.telteno.ms.settings.FsmsUpdateInformation info =
                com.telteno.ms.settings.FsmsUpdateInformation.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        // Service state and expiry go into the store first, because the message below makes
        // DeviceLimitState act on them.
        info.put(com.telteno.ms.settings.FsmsUpdateInformation.Field.SERVICE_STATE, state);
        info.put(com.telteno.ms.settings.FsmsUpdateInformation.Field.EXPIRY_DATE, new java.util.Date(expiry));
        // Message 101 is sent to DeviceLimitState's handler, and idling the main looper handles it
        // before storeLicence returns, provided that handler runs on the main looper.
        app.scan.DeviceLimitState.getInstance().handler.sendEmptyMessage(101);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The scan engine's service that {@link #bindEngine} created. */
    public static com.telteno.ufo.UltralightService engineService;

    /** Creates the scan engine's service, so that binding it hands out its real binder, as Android would. */
    public static android.os.IBinder bindEngine() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.ComponentName name = new android.content.ComponentName(context, "com.telteno.ufo.UltralightService");
        // create() runs the service's onCreate before onBind is called.
        engineService = org.robolectric.Robolectric.buildService(com.telteno.ufo.UltralightService.class).create().get();
        android.os.IBinder engine = engineService.onBind(new android.content.Intent().setComponent(name));
        // After this, a bindService for this component in the app receives this binder.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindService(name, engine);
        return engine;
    }

    /**
     * Runs the main looper (its delayed messages too) while the app's background threads work,
     * until done holds or 25 seconds have passed (the engine's sign-in retries after 5 and 10).
     */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds, each checking done and then advancing looper time 100 ms and sleeping
        // 50 ms, so at most 50 s of looper time and 25 s of real time pass.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Fails the test if done still does not hold after the last round.
        org.junit.Assert.assertTrue(done.getAsBoolean());
    }

    /** The system reports an unmetered network to the engine's network monitor, which then reaches its cloud. */
    public static void useUnmeteredNetwork() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The monitor is asked once before the callbacks are listed, so only callbacks registered
        // by then receive the change.
        app.scan.NetworkMonitor.getInstance().isOnline(context);
        android.net.NetworkCapabilities unmetered = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        org.robolectric.Shadows.shadowOf(unmetered).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Every registered NetworkCallback, not only the monitor's, gets the unmetered
        // capabilities for the active network.
        for (android.net.ConnectivityManager.NetworkCallback callback : org.robolectric.Shadows.shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), unmetered);
        }
    }

    /** The licence state outlives the test's application: the next test starts from no licence. */
    public static void clearLicence() {
        // reset runs on the store DeviceLimitState currently holds, which restart pointed at this
        // application's store; the restart that follows drops the singletons again.
        app.scan.DeviceLimitState.getInstance().updateInfo.reset();
        restart();
    }
}

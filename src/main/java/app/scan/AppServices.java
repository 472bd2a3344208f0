/*
 * Provides the engine-wide AuthSession as a lazily made singleton that also owns a Monitor, whose
 * ErrorLog writes failures with their stack traces to the app log. getConfig and getInstance
 * return the same object, only typed differently.
 */
package app.scan;

/**
 * The scan engine's shared services: its server session (one AuthSession for the whole engine)
 * and its error monitor, which logs the failures it is given.
 */
public final class AppServices extends AuthSession {
    private static AppServices instance;

    private final Monitor monitor = new Monitor();

    private AppServices() {
    }

    /**
     * Synchronized, so threads racing on the first call still get a single instance.
     */
    public static synchronized AppServices getInstance() {
        if (instance == null) {
            instance = new AppServices();
        }
        return instance;
    }

    /** The engine's server session. */
    public static AuthSession getConfig() {
        return getInstance();
    }

    public Monitor monitor() {
        return monitor;
    }

    /** The engine's monitor. */
    public static final class Monitor {
        private final ErrorLog errors = new ErrorLog();

        public ErrorLog errors() {
            return errors;
        }
    }

    /** Logs failures under a tag. */
    public static final class ErrorLog {
        public void logValue(String tag, Throwable throwable) {
            // The whole stack trace, including causes, is logged as one error string under the
            // given tag.
            Logger.error(tag, android.util.Log.getStackTraceString(throwable));
        }
    }
}

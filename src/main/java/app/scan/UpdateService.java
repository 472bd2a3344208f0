/*
 * An eagerly created singleton that owns one Updater. The Updater's start() asks UpdateScheduler
 * to arm the default schedule.
 */
package app.scan;

/**
 * Owns the engine's updater. Starting it once per process arms the update alarm again from the
 * stored schedule (UpdateScheduler), because alarms do not survive a reboot; an update whose time
 * has passed then runs at once.
 */
public final class UpdateService {
    private static final UpdateService INSTANCE = new UpdateService();

    private final Updater updater = new Updater();

    private UpdateService() {
    }

    public static UpdateService getInstance() {
        return INSTANCE;
    }

    public Updater getUpdater() {
        return updater;
    }

    /** Arms the scheduled update. */
    public static final class Updater {
        private boolean started;

        Updater() {
        }

        /** Arms the alarm on the first call of the process; later calls do nothing. */
        public synchronized void start() {
            if (!started) {
                // started takes scheduleDefault's answer, so a failed attempt is tried again on
                // the next start() instead of counting as done.
                started = UpdateScheduler.getInstance().scheduleDefault();
            }
        }
    }
}

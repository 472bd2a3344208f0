/*
 * Stateless static helpers: resolve maps a task's state enum to the stored integer,
 * resolveScanType reuses that mapping, and describeStatus gives text for a per-file status number.
 */
package app.scan;

/**
 * Maps a scan job to the values the scan store and the scan listeners keep: the job's state code
 * (1 running, 2 completed, 3 cancelled, 0 not started), and names the per-file API status codes.
 */
public final class ScanTypeResolver {

    private ScanTypeResolver() {
    }

    /** The state code of the job as the store writes it (t1 column c2). */
    public static int resolve(ScanTask task) {
        // A null task or null state gives 0, as does any state without a case.
        if (task == null || task.state == null) {
            return 0;
        }
        switch (task.state) {
            case IN_PROGRESS:
                return 1;
            case COMPLETED:
                return 2;
            case CANCELLED:
                return 3;
            default:
                return 0;
        }
    }

    /** The state code sent with "job completed": 2 for a finished job, 3 for a cancelled one. */
    public static int resolveScanType(ScanTask task) {
        // Returns resolve's code unchanged, so a job still in progress yields 1 here too.
        return resolve(task);
    }

    /** Names a per-file API status code (see ScanStatusBroadcaster.onFileScanned). */
    public static String describeStatus(int status) {
        // 0, negatives and values above 6 all read as "unknown".
        switch (status) {
            case 1:
                return "clean";
            case 2:
                return "infected";
            case 3:
                return "potentially unwanted";
            case 4:
                return "cancelled";
            case 5:
                return "error";
            case 6:
                return "unknown (skipped)";
            default:
                return "unknown";
        }
    }
}

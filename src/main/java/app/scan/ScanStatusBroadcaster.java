package app.scan;

import android.content.Intent;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.telteno.ufo.Infection;

/**
 * Scan status broadcaster.
 */
final class ScanStatusBroadcaster {
    /**
     * Callbacks for broadcast listeners interested in scan status.
     */
    private final RemoteCallbackList<ScanResultListener> callbacks;

    /**
     * Scan data store.
     */
    final ScanStore stats;

    /**
     * Jobs that finished normally (status 0 or 101), in the order they finished.
     */
    final java.util.List<ScanTask2> jobHistory = java.util.Collections.synchronizedList(new java.util.ArrayList<ScanTask2>());

    /**
     * Returns a new scan status broadcaster.
     *
     * @param callbacks callbacks for broadcast listeners
     * @param stats scan data store
     */
    protected ScanStatusBroadcaster(final RemoteCallbackList<ScanResultListener> callbacks, final ScanStore stats) {
        // Only the callback list is checked here; a null store passes and fails later on the first
        // save or status write.
        if (callbacks == null) {
            throw new IllegalArgumentException();
        }

        this.callbacks = callbacks;
        this.stats = stats;
    }

    /** Kinds of status change sent to listeners. */
    enum StatusChange {
        /** A scan job has been started. */
        STATUS_CHANGE_JOB_STARTED,
        /** A scan job has been completed. */
        STATUS_CHANGE_JOB_COMPLETED,
        /** File scan was started.  */
        STATUS_CHANGE_FILE_SCAN_STARTED,
        /** File scan was completed. */
        STATUS_CHANGE_FILE_SCANNED,
        /** Scan error was encountered. */
        STATUS_CHANGE_SCAN_ERROR,
        /** Files were enumerated. */
        STATUS_CHANGE_FILES_ENUMERATED
    }

    /**
     * Translates a status change enum value into the file status code persisted by the store.
     *
     * @param change status change
     * @return integer representation of status, 0 for changes without a file status
     */
    private static int statusCode(final StatusChange change)
    {
        // Status codes shared with the store: 1 file scan started, 2 file scanned, 3 scan error;
        // every other change maps to 0.
        final int status;
        switch (change) {
        case STATUS_CHANGE_FILE_SCAN_STARTED:
            status = 1;
            break;
        case STATUS_CHANGE_FILE_SCANNED:
            status = 2;
            break;
        case STATUS_CHANGE_SCAN_ERROR:
            status = 3;
            break;
        default:
            status = 0;
        break;
        }
        return status;
    }

    /**
     * Unconditionally broadcasts job status to registered listeners.
     *
     * @param status the status to broadcast
     * @param job scan job state
     * @see ScanResultListener
     */
    private void broadcastStatus(final StatusChange status, final ScanTask2 job) {
        broadcastStatus(status, job, 0);
    }

    /**
     * Unconditionally broadcasts job status to registered listeners.
     * 
     * The task is saved and its file status recorded before broadcasting.
     *
     * @see ScanResultListener
     */
    final void broadcastStatus(final StatusChange status, final ScanTask2 scanTask, final int errCode) {
        // The task is saved and the file status written before any listener is called, so a
        // listener that reads the store sees the new state.
        stats.save(scanTask);
        recordStatus(status, scanTask);

        // Holding the list's lock keeps two broadcasts from overlapping, since a
        // RemoteCallbackList allows only one beginBroadcast/finishBroadcast pair at a time.
        synchronized (callbacks) {
            /* Broadcast this status to all registered receivers */
            for (int j = callbacks.beginBroadcast(); j > 0; j--) {
                final ScanResultListener callback = callbacks.getBroadcastItem(j - 1);
                try {
                    switch (status) {
                        case STATUS_CHANGE_FILES_ENUMERATED:
                            // The progress value is cast to int here, so a value above
                            // Integer.MAX_VALUE does not arrive intact.
                            callback.notifyFilesEnumerated((int) scanTask.getProgress(), scanTask.timeout);
                            break;
                        case STATUS_CHANGE_FILE_SCAN_STARTED:
                            callback.notifyFileScanStarted(scanTask.resultPath, scanTask.timeout);
                            break;
                        case STATUS_CHANGE_FILE_SCANNED:
                            // errCode is the per-file API code from onFileScanned, not the task's
                            // stored errorCode, which the scan error case sends instead.
                            callback.notifyFileScanned(scanTask.resultPath, errCode, scanTask.timeout);
                            break;
                        case STATUS_CHANGE_SCAN_ERROR:
                            callback.notifyScanError(scanTask.resultPath, scanTask.progress, scanTask.timeout);
                            break;
                        case STATUS_CHANGE_JOB_STARTED:
                            callback.notifyJobStarted(scanTask.getSourceType(), scanTask.timeout);
                            break;
                        case STATUS_CHANGE_JOB_COMPLETED:
                            callback.notifyJobCompleted(scanTask.getSourceType(), ScanTypeResolver.resolveScanType(scanTask), scanTask.timeout);
                            break;
                    }
                } catch (final RemoteException e) {
                    /* The process that registered this callback is gone. This is harmless. */
                }
            }
            // Must always follow beginBroadcast; each listener call catches its own
            // RemoteException, so only an unchecked exception would skip this.
            callbacks.finishBroadcast();
        }
    }

    /**
     * Sends out STATUS_CHANGE_FILE_SCANNED.
     */
    protected final void onFileScanned(final ScannerService.ScanResult result, final ScanTask2 scanState) {
        if (scanState == null) {
            return;
        }
        // The counter goes up before the broadcast, so the saved task already includes this file.
        scanState.scanCount = scanState.scanCount + 1;

        /* map result onto API status codes */
        final int status;
        // API codes: 1 clean, 2 infected, 3 PUA, 4 cancelled, 5 any error or expiry, 6 unknown or
        // skipped, 0 for anything else.
        switch (result) {
        case AUTHENTICATION_ERROR:
        case ERROR:
        case EXPIRED:
            status = 5;
            break;
        case CANCELLED:
            status = 4;
            break;
        case INFECTED:
            status = 2;
            break;
        case INFECTED_PUA:
            status = 3;
            break;
        case CLEAN:
            status = 1;
            break;
        case UNKNOWN_SKIPPED:
            status = 6;
            break;
        default:
            status = 0;
            break;
        }

        broadcastStatus(StatusChange.STATUS_CHANGE_FILE_SCANNED, scanState, status);
        // Only a clean result is logged as info; every other code, including 0, is logged as a
        // warning.
        if (status == 1) {
            final String logMessage = "File scan done: " + ScanTypeResolver.describeStatus(status) + " - Job ID: " + scanState.timeout;
            if (logMessage != null) {
                Logger.debug("Ultralight", logMessage);
            }
        } else {
            /* anything other than clean */
            final String logMessage = "File scan done: " + ScanTypeResolver.describeStatus(status) + " - Job ID: " + scanState.timeout;
            if (logMessage != null) {
                Logger.warn("Ultralight", logMessage);
            }
        }
    }

    /**
     * Reports an infection to registered listeners, or broadcasts it as an intent when no listener received it.
     */
    final void onInfectionFound(final Infection infection, final ScanTask2 scanState) {
        if (scanState == null) {
            return;
        }
        // The count goes up and the task is saved before the infection row is written.
        scanState.matchCount = scanState.matchCount + 1;
        stats.save(scanState);

        final long id = stats.upsertInfection(infection, scanState.timeout);
        // The stored row id is written back onto the infection object, so listeners and the
        // fallback intent carry it.
        infection.id = id;

        final long jobID = scanState.timeout;

        // If the store has already flagged this infection id, no listener or intent is told, but
        // the log line is still written.
        if (!stats.isFlagged(id)) {
            final boolean infect_result_received;
            synchronized (callbacks) {
                boolean temp = false;
                for (int j = callbacks.beginBroadcast(); j > 0; j--) {
                    final ScanResultListener callback = callbacks.getBroadcastItem(j-1);
                    try {
                        /* yes we've tried sending results back over IPC */
                        callback.notifyInfectionFound(infection, jobID);
                        // Set only after a call returns normally; one live listener is enough to
                        // suppress the fallback intent.
                        temp = true;
                    } catch (final RemoteException e) {
                        /* The process that registered this callback is gone. This is harmless. */
                    }
                }
                callbacks.finishBroadcast();

                infect_result_received = temp;
            }

            // Also reached when no listener is registered at all, so an infection is still
            // broadcast in that case.
            if (!infect_result_received) {
                final Intent intent = new Intent("com.telteno.action.infection");

                intent.putExtra("com.telteno.extra_infection", infection);
                // Only receivers holding this package's own infection broadcast permission get the
                // intent.
                final String permission = ScannerService.getContext().getPackageName() + ".permission.infectionbroadcast";
                ScannerService.getContext().sendBroadcast(intent, permission);
            }
        }

        // Only the log line uses the placeholder; the infection object itself still has a null
        // name.
        final String malware = infection.name != null ? infection.name : "(no name available)";

        final String msg;
        if (infection.type == 1) {
            msg = "Infection found - Malware: " + malware + " - Job ID: " + scanState.timeout;
            if (msg != null) {
                Logger.warn("Ultralight", msg);
            }
        } else if (infection.type == 2) {
            msg = "Infection found - Potentially Unwanted: " + malware + " - Job ID: " + scanState.timeout;
            if (msg != null) {
                Logger.warn("Ultralight", msg);
            }
        } else {
            msg = "Infection found - unknown type: " + malware + " - Job ID: " + scanState.timeout;
            if (msg != null) {
                Logger.warn("Ultralight", msg);
            }
        }
    }

    /**
     * Sends out STATUS_CHANGE_SCAN_ERROR.
     */
    final void onScanError(final ScanTask2 scanTask, final int res)
    {
        if (scanTask == null) {
            return;
        }
        final String mesg;
        // Codes 100 to 104 get names here; any other value, negative ones included, logs as
        // "(unknown)".
        switch (res) {
        case 0:
            mesg = "(no error)";
            break;
        case 101:
            mesg = "File not found";
            break;
        case 102:
            mesg = "Subscription expired";
            break;
        case 103:
            mesg = "Cancelled";
            break;
        case 104:
            mesg = "Network error";
            break;
        case 100:
            mesg = "Generic error";
            break;
        default:
            mesg = "(unknown)";
            break;
        }
        String logMessage = "Scan error: " + mesg + " - Job ID: " + scanTask.timeout;
        if (logMessage != null) {
            Logger.error("Ultralight", logMessage);
        }

        // Must be set before the broadcast, because the scan error notification reads errorCode
        // from the task.
        scanTask.progress = res;
        broadcastStatus(StatusChange.STATUS_CHANGE_SCAN_ERROR, scanTask);
    }

    /**
     * Persists the file status of a task based on <code>status</code>.
     * <p>
     * Only done while the task is in state 1, 3, 5, 6, 7 or 8 and the change is one of
     * ({@link StatusChange#STATUS_CHANGE_SCAN_ERROR STATUS_CHANGE_SCAN_ERROR},
     * {@link StatusChange#STATUS_CHANGE_FILE_SCAN_STARTED STATUS_CHANGE_FILE_SCAN_STARTED},
     * {@link StatusChange#STATUS_CHANGE_FILE_SCANNED STATUS_CHANGE_FILE_SCANNED}).
     *
     * @param status new status
     * @param task task to be updated
     */
    private void recordStatus(final StatusChange status, final ScanTask2 task) {
        // In any other task state nothing is written to the store, but listeners are still
        // notified.
        final int taskStatus = task.getSourceType();
        if (taskStatus == 1
                || taskStatus == 3
                || taskStatus == 6
                || taskStatus == 5
                || taskStatus == 7
                || taskStatus == 8) {
            switch (status) {
                case STATUS_CHANGE_SCAN_ERROR:
                case STATUS_CHANGE_FILE_SCAN_STARTED:
                case STATUS_CHANGE_FILE_SCANNED:
                    stats.setStatus(task.resultPath, statusCode(status));
                    break;
                default:
                    break;
            }
        }
    }

}

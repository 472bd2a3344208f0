/*
 * Defines seven notifications keyed by job id, plus an in-process Adapter that forwards each one
 * to an abstract callback with a different name. The service calls the notify methods on each
 * registered listener. The Adapter's final overrides only pass the same arguments through, so
 * subclasses implement just the on- callbacks. Because an Adapter is a Binder that returns itself
 * from asBinder, it can be registered in a RemoteCallbackList, which keys listeners by their
 * binder.
 */
package app.scan;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.telteno.ufo.Infection;

/**
 * Listener of the scan service: it hears when a scan job starts and ends, how far it got, which
 * file is scanned and what was found. The service calls the {@code notify} methods of the
 * listeners kept in a {@link android.os.RemoteCallbackList}; apps extend {@link Adapter}.
 */
public interface ScanResultListener extends IInterface {

    /** The files of a job were enumerated; {@code count} is the number found. */
    void notifyFilesEnumerated(int count, long jobId) throws RemoteException;

    /** Scanning of one file started. */
    void notifyFileScanStarted(String path, long jobId) throws RemoteException;

    /** Scanning of one file ended with the given result code. */
    void notifyFileScanned(String path, int resultCode, long jobId) throws RemoteException;

    /** Scanning of one file failed with the given error code (100 to 104). */
    void notifyScanError(String path, int errorCode, long jobId) throws RemoteException;

    /** A job started; {@code status} is the job's status. */
    void notifyJobStarted(int status, long jobId) throws RemoteException;

    /** A job ended with the given status; {@code scanType} tells which kind of scan it was. */
    void notifyJobCompleted(int status, int scanType, long jobId) throws RemoteException;

    /** An infection was found by the job. */
    void notifyInfectionFound(Infection infection, long jobId) throws RemoteException;

    /**
     * A listener in the app's own process. It turns the service's notifications into the
     * callbacks below, in the order and with the arguments the service gives.
     */
    abstract class Adapter extends Binder implements ScanResultListener {

        /**
         * Returning itself lets the callback list identify this listener by its binder, so
         * register and unregister calls made with the same Adapter match.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * These overrides are final so the mapping can't change. The renames are easy to misread:
         * the enumerated count arrives as onScanProgress, job start as onScanStateChanged, and job
         * end as onScanEvent.
         */
        @Override
        public final void notifyFilesEnumerated(int count, long jobId) {
            onScanProgress(count, jobId);
        }

        @Override
        public final void notifyFileScanStarted(String path, long jobId) {
            onFileScanStarted(path, jobId);
        }

        @Override
        public final void notifyFileScanned(String path, int resultCode, long jobId) {
            onFileScanFinished(path, resultCode, jobId);
        }

        @Override
        public final void notifyScanError(String path, int errorCode, long jobId) {
            onScanError(path, errorCode, jobId);
        }

        @Override
        public final void notifyJobStarted(int status, long jobId) {
            onScanStateChanged(status, jobId);
        }

        /**
         * status is passed as event and scanType as result, in that order. Both are int, so
         * swapping them at a call site would still compile.
         */
        @Override
        public final void notifyJobCompleted(int status, int scanType, long jobId) {
            onScanEvent(status, scanType, jobId);
        }

        @Override
        public final void notifyInfectionFound(Infection infection, long jobId) {
            onInfectionFound(infection, jobId);
        }

        /** From {@link #notifyJobStarted}: a job started with the given status. */
        public abstract void onScanStateChanged(int state, long jobId);

        /** From {@link #notifyJobCompleted}: a job ended with {@code event} as its status. */
        public abstract void onScanEvent(int event, int result, long jobId);

        /** From {@link #notifyInfectionFound}. */
        public abstract void onInfectionFound(Infection infection, long jobId);

        /** From {@link #notifyFilesEnumerated}: the number of files found for the job. */
        public abstract void onScanProgress(int count, long jobId);

        /** From {@link #notifyFileScanned}: a file was scanned with the given result code. */
        public abstract void onFileScanFinished(String path, int resultCode, long jobId);

        /** From {@link #notifyFileScanStarted}: the scan of a file started. */
        public abstract void onFileScanStarted(String path, long jobId);

        /** From {@link #notifyScanError}: the scan of a file failed with the given error code. */
        public abstract void onScanError(String path, int errorCode, long jobId);
    }
}

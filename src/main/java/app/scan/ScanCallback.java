/*
 * The binder-facing interface of the in-process scan engine, plus a local-only stub. A client
 * turns the IBinder it gets on binding into this interface through ScanServiceStub.asInterface.
 * That works only because the stub registers itself under a fixed descriptor. There is no proxy,
 * so the interface can only be reached from the same process. Session wraps the server token, and
 * the listener methods come in add/remove pairs.
 */
package app.scan;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The scan engine service as the app sees it (UltralightService's binder): credentials and server,
 * scan settings, on-demand scans, database and path checks, removal of infected items, and the
 * listeners that hear of scans and of the engine's log. Members that ScannerService implements
 * carry its names (registerStatusListener, setIntent, setSetting, setCredentials).
 */
public interface ScanCallback extends IInterface {

    /** Sends the engine's info, warning and error records to the listener. */
    void registerLogger(LogListener listener) throws RemoteException;

    /** The engine's current session with the scan server. */
    Session getSession() throws RemoteException;

    /** Adds a listener of scan jobs and results. */
    boolean registerStatusListener(ScanResultListener listener) throws RemoteException;

    /**
     * Removes a listener added with registerStatusListener.
     */
    void unregisterStatusListener(ScanResultListener listener) throws RemoteException;

    /** The intent the engine's notifications open. */
    void setIntent(Intent intent) throws RemoteException;

    /** Starts a full on-demand scan. */
    void startScan() throws RemoteException;

    /** Switches one engine setting (a scan type's key, such as ULSETT_a11) on or off. */
    boolean setSetting(String key, boolean value) throws RemoteException;

    /**
     * Checks the age of the virus database; 0 means it is current.
     *
     * @param download whether an update may be downloaded on the way
     */
    long checkVirusDb(boolean download) throws RemoteException;

    /** Checks one file or directory; 0 means clean. */
    long checkPath(String path, boolean deep) throws RemoteException;

    /** Adds a listener of item removals; false when it was not added. */
    boolean removeItem(EventCallback callback) throws RemoteException;

    /** Removes a listener of item removals. */
    void queueRemoval(EventCallback callback) throws RemoteException;

    /** Hands over the paths of infected files to be removed. */
    boolean reportInfections(List<String> paths) throws RemoteException;

    /** The address of the token server the engine authenticates with. */
    void setServerUrl(String url) throws RemoteException;

    /** Gives the engine the app's credentials; false when they are refused. */
    boolean setCredentials(String username, String password) throws RemoteException;

    /** The engine's session with the scan server. */
    final class Session {
        /** The session token; empty before a successful sign-in. */
        public final String token;

        public Session(String token) {
            // A null token is stored as the empty string, so callers can test isEmpty without a
            // null check.
            this.token = token == null ? "" : token;
        }
    }

    /**
     * Base of the engine's binder. The engine runs in the app's own process, so a bound binder is
     * this object itself.
     */
    abstract class ScanServiceStub extends Binder implements ScanCallback {
        /**
         * The fixed descriptor that attachInterface registers and asInterface looks up. Both must
         * use the same text.
         */
        private static final String DESCRIPTOR = "app.scan.ScanCallback";

        protected ScanServiceStub() {
            // attachInterface makes queryLocalInterface on this binder return this object, which
            // asInterface relies on.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** The engine behind the binder; null for null or for a binder that is not the engine. */
        public static ScanCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // No proxy is built. A binder from another process gives null from
            // queryLocalInterface, and a local interface under this descriptor that is not a
            // ScanCallback also gives null.
            return local instanceof ScanCallback ? (ScanCallback) local : null;
        }
    }
}

/*
 * Single callback for the outcome of one reputation query, carrying the tuple and the server
 * answers it came from.
 */
package app.scan;

import android.os.RemoteException;

import com.telteno.spapi.OrspNrsTuple;

/**
 * Receives the verdict of a web-reputation (NRS) query: the parsed tuple (flag 1) or a fallback
 * tuple (flag 16), with the raw server answers. It may sit behind a binder, so a call can fail
 * with RemoteException.
 */
public interface NrsResponseReceiver {

    void QueryNrsResponseReceived(OrspNrsTuple tuple, String[] responses) throws RemoteException;
}

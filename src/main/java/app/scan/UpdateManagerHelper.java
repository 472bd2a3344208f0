/*
 * Runs network requests and stream copies on a dedicated HandlerThread while the calling thread
 * blocks. A caller posts a message carrying a task object and then waits on the handler's monitor
 * for up to 300000 ms. The worker fills in the task's result, error or status and calls notifyAll
 * to wake it. runRemoteTask records the stream it returns as lastStream, and copyStream accepts
 * only that stream, moving one buffer of up to 1024 bytes per call. A stop message shuts the
 * transport and quits the looper only when no key-accept request is marked as running on the lock.
 */
package app.scan;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import androidx.recyclerview.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

public final class UpdateManagerHelper implements Handler.Callback {
    /**
     * Request handed to the worker thread; the worker writes result, error and status, and the
     * caller reads them after waking.
     */
    public static final class RemoteTask {
        public Object data = null;
        private Object extra = null;
        public IOException error = null;
        public InputStream result = null;
        public Object param = null;
        /**
         * Stays -1 until a successful task copies the connector's transfer status in; the caller
         * keeps waiting while it is negative and no result or error is set.
         */
        public int status = -1;
        /**
         * Chooses the branch in handleMessage: 1, 2, 4 and 5 are handled, and any other value
         * throws on the worker thread.
         */
        public final int type;

        public RemoteTask(int i) {
            this.type = i;
        }
    }

    private static final class CopyTask {
        /**
         * Holds -1 from the constructor until the worker stores the read count, which is itself -1
         * at end of stream.
         */
        public int bytesRead;
        public IOException error;
        public InputStream input;
        public OutputStream output;

        private CopyTask() {
            this.input = null;
            this.output = null;
            this.error = null;
            this.bytesRead = -1;
        }
    }

    /**
     * 300000 ms, five minutes, is the most runRemoteTask waits for the worker.
     */
    private static final int DEFAULT_TIMEOUT = 300000;
    private static final int MSG_COPY_CONFIRMABLE = 702;
    private static final int MSG_REMOTE_TASK = 701;
    private static final int MSG_STOP_SERVICE = 703;
    final RegistrationClient connector;
    private Handler handler = null;
    private HandlerThread handlerThread = null;
    /**
     * The last stream runRemoteTask returned, possibly null; copyStream rejects any other stream.
     */
    private InputStream lastStream = null;
    private final R.aux lock;

    public UpdateManagerHelper(Context context) {
        this.lock = new R.aux();
        this.handlerThread = new HandlerThread("UpdateManagerHelperThread");
        this.handlerThread.start();
        // The handler doubles as the monitor that callers wait on and the worker notifies.
        this.handler = new Handler(this.handlerThread.getLooper(), this);
        this.connector = new RegistrationClient(context);
    }

    /**
     * requestRunning is set for the whole request so that a stop message arriving meanwhile does
     * not shut the transport; the finally resets it even when runRemoteTask rethrows an
     * IOException.
     */
    public final InputStream openKeyAcceptStream(boolean activation, Hashtable<String, String> acceptParams) {
        try {
            synchronized (this.lock) {
                this.lock.requestRunning = true;
            }
            RemoteTask remoteTask = new RemoteTask(2);
            // true selects the activation accept message and false the update accept message.
            remoteTask.param = (true == activation ? MessageType.mmtActivateKeyAccept : MessageType.mmtUpdateKeyAccept);
            remoteTask.data = acceptParams;
            return runRemoteTask(remoteTask);
        } finally {
            synchronized (this.lock) {
                this.lock.requestRunning = false;
            }
        }
    }

    public final int copyStream(InputStream input, OutputStream output) throws IOException {
        if (input != this.lastStream) {
            throw new IllegalArgumentException("The download stream should not be handled by update manager helper!");
        }
        int result = -1;
        CopyTask copyTask = new CopyTask();
        copyTask.input = input;
        copyTask.output = output;
        Message message = this.handler.obtainMessage(MSG_COPY_CONFIRMABLE);
        message.obj = copyTask;
        // Holding the monitor from sendMessage until wait stops the worker's notifyAll from firing
        // before this thread is waiting, because the worker must take the same monitor to notify.
        synchronized (this.handler) {
            if (this.handler.sendMessage(message)) {
                try {
                    long startTime = SystemClock.elapsedRealtime();
                    do {
                        // The remaining budget is recomputed after each wake; for example, after
                        // 120000 ms it waits 180000 more. Stopping at zero matters because wait(0)
                        // would block with no limit.
                        long wait = 300000 - (SystemClock.elapsedRealtime() - startTime);
                        if (wait <= 0) {
                            break;
                        }
                        this.handler.wait(wait);
                    } while (copyTask.input != null && copyTask.error == null);
                    if (copyTask.error != null) {
                        throw copyTask.error;
                    }
                    // This is the bytes written, or -1 at end of stream. It also stays -1 if the
                    // message was not sent or the wait was interrupted.
                    result = copyTask.bytesRead;
                } catch (InterruptedException e) {
                }
            }
        }
        return result;
    }

    /**
     * Returning true tells Handler the message was consumed; an unknown what returns false so
     * Handler's own handling runs.
     */
    public final boolean handleMessage(Message message) {
        boolean result = false;
        switch (message.what) {
            case MSG_STOP_SERVICE /*703*/:
                boolean quit = false;
                synchronized (this.lock) {
                    // A key-accept request in progress cancels the stop entirely; the message is
                    // still reported as handled.
                    if (!this.lock.requestRunning) {
                        quit = true;
                    }
                }
                if (quit) {
                    synchronized (this.handler) {
                        // Wakes any caller still waiting before the looper stops, since no later
                        // message will notify it.
                        this.handler.notifyAll();
                    }
                    if (this.connector.transport != null) {
                        this.connector.transport.shutdown();
                    }
                    if (this.handlerThread != null) {
                        this.handlerThread.getLooper().quit();
                        this.handlerThread = null;
                    }
                }
                result = true;
                break;
            case MSG_REMOTE_TASK /*701*/:
                RemoteTask task = (RemoteTask) message.obj;
                try {
                    switch (task.type) {
                        case 1: {
                            MessageType type = (MessageType) task.param;
                            String keyCode = (String) task.data;
                            InputStream stream = null;
                            // Other message types leave the stream null, so the caller ends its
                            // wait only through the status check.
                            if (type == MessageType.mmtActivate || type == MessageType.mmtLongKeyActivate
                                    || type == MessageType.mmtUpdate
                                    || type == MessageType.mmtUpdateGetCCRCredentials) {
                                // A null key leaves the key already on the shared request, which
                                // buildParams then uses.
                                if (keyCode != null) {
                                    this.connector.request.key = keyCode;
                                }
                                URL url = new URL(RegistrationClient.buildUrl(this.connector.request.buildUrl(type),
                                        this.connector.request.buildParams(type)));
                                stream = this.connector.openResponseStream(this.connector.transport.openConnection(url));
                            }
                            task.result = stream;
                            break;
                        }
                        case 2: {
                            MessageType type = (MessageType) task.param;
                            Hashtable acceptParams = (Hashtable) task.data;
                            InputStream stream;
                            if (type != MessageType.mmtActivateKeyAccept && type != MessageType.mmtUpdateKeyAccept) {
                                stream = null;
                            } else {
                                // The accept parameters are stored on the shared request object,
                                // so buildParams for this type reads them.
                                this.connector.request.updateProperties = acceptParams;
                                URL url = new URL(RegistrationClient.buildUrl(this.connector.request.buildUrl(type),
                                        this.connector.request.buildParams(type)));
                                stream = this.connector.openResponseStream(this.connector.transport.openConnection(url));
                            }
                            task.result = stream;
                            break;
                        }
                        case 3:
                        default:
                            throw new RuntimeException("unhandled remote task type: " + task.type);
                        case 4: {
                            // The API version is stored on the shared request before the URL is
                            // built, so the promotion parameters include it.
                            this.connector.request.apiVersion = (String) task.param;
                            // Unlike types 1 and 2, this opens its own connection through
                            // ConnectionFactory and connects explicitly instead of going through
                            // the transport.
                            HttpURLConnection connection = ConnectionFactory.create(new URL(RegistrationClient.buildUrl(
                                    this.connector.request.buildUrl(MessageType.mmtPromotionMessage),
                                    this.connector.request.buildParams(MessageType.mmtPromotionMessage))));
                            connection.connect();
                            task.result = this.connector.openResponseStream(connection);
                            break;
                        }
                        case 5: {
                            HttpURLConnection connection = ConnectionFactory.create(new URL(RegistrationClient.buildUrl(
                                    this.connector.request.buildUrl(MessageType.mmtSoftwareDownload),
                                    this.connector.request.buildParams(MessageType.mmtSoftwareDownload))));
                            connection.connect();
                            task.result = this.connector.openResponseStream(connection);
                            break;
                        }
                    }
                    result = true;
                    // Set after result so that a null result still ends the caller's wait once the
                    // transfer status is non-negative.
                    task.status = this.connector.transferStatus;
                    synchronized (this.handler) {
                        this.handler.notifyAll();
                    }
                    break;
                } catch (IOException e) {
                    result = true;
                    task.error = e;
                    synchronized (this.handler) {
                        this.handler.notifyAll();
                    }
                    break;
                } catch (Throwable th) {
                    synchronized (this.handler) {
                        this.handler.notifyAll();
                    }
                    // Waiters are woken first, and the error then propagates on the handler
                    // thread.
                    throw th;
                }
            case MSG_COPY_CONFIRMABLE /*702*/:
                CopyTask copyTask = (CopyTask) message.obj;
                try {
                    byte[] buffer = new byte[1024];
                    // One read per message, so a full download needs repeated copyStream calls
                    // until -1 comes back.
                    int read = copyTask.input.read(buffer);
                    if (read != -1) {
                        copyTask.output.write(buffer, 0, read);
                    }
                    copyTask.bytesRead = read;
                    result = true;
                    synchronized (this.handler) {
                        // Cleared under the monitor so the waiting caller sees the change when it
                        // wakes.
                        copyTask.input = null;
                        this.handler.notifyAll();
                    }
                    break;
                } catch (IOException e) {
                    result = true;
                    copyTask.error = e;
                    synchronized (this.handler) {
                        this.handler.notifyAll();
                    }
                    break;
                } catch (Throwable th) {
                    synchronized (this.handler) {
                        this.handler.notifyAll();
                    }
                    throw th;
                }
        }
        return result;
    }

    protected final void finalize() throws Throwable {
        try {
            // Quits the looper if a stop message has not already done so.
            if (this.handlerThread != null) {
                this.handlerThread.getLooper().quit();
                this.handlerThread = null;
            }
        } finally {
            super.finalize();
        }
    }

    public final InputStream runRemoteTask(RemoteTask remoteTask) {
        InputStream inputStream = null;
        Message message = this.handler.obtainMessage(MSG_REMOTE_TASK);
        message.obj = remoteTask;
        synchronized (this.handler) {
            if (this.handler.sendMessage(message)) {
                try {
                    long startTime = SystemClock.elapsedRealtime();
                    do {
                        long elapsed = SystemClock.elapsedRealtime() - startTime;
                        if (elapsed > DEFAULT_TIMEOUT) {
                            break;
                        }
                        this.handler.wait(DEFAULT_TIMEOUT - elapsed);
                    } while (remoteTask.result == null && remoteTask.error == null && remoteTask.status < 0);
                    if (remoteTask.error != null) {
                        throw sneakyThrow(remoteTask.error);
                    }
                    inputStream = remoteTask.result;
                    // Recorded so that copyStream later accepts only this stream.
                    this.lastStream = inputStream;
                } catch (InterruptedException e) {
                }
            }
        }
        return inputStream;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Keeps analytics events in an in-memory list of batches, merging the client state into each event
 * as it is queued. It posts the list through PostBatchCallable, which reads batches with
 * nextBatch, has them removed with requeueBatch and reports with reportResult. Posting needs
 * isReady: enabled plus an endpoint. setEndpoint, send and flush(true) try to post, while track
 * only queues.
 */
package app.scan;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;

import javax.net.ssl.SSLSocketFactory;

/**
 * An upload: {@link #buffer} holds request bytes not yet sent (resetting it drops them, so a
 * cancelled upload sends nothing more). For the analytics client it keeps the events in batches (PendingRequest), each with the client's state,
 * and posts them with PostBatchCallable to the endpoint. A batch that fails to post stays for the
 * next flush. While opted out, events are dropped and the queue is discarded. Runs on the client's
 * worker thread only.
 */
public final class Uploader implements PostBatchCallable.Delegate {
    /** Request bytes assembled and not yet sent. */
    public final java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
    private final String version;
    private final LinkedList<PendingRequest> batches = new LinkedList<>();
    private HashMap<String, String> headers;
    private URL endpoint;
    private SSLSocketFactory sslSocketFactory;
    private JSONObject state = new JSONObject();
    /**
     * Starts true. setEnabled(false) also drops every queued batch, and while it is false, track
     * ignores events.
     */
    private boolean enabled = true;

    /** The queue is kept in memory; the store and the network monitor are the client's. */
    Uploader(Storage storage, String version, NetworkMonitor monitor) {
        this.version = version;
    }

    void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    void setEndpoint(URL endpoint, SSLSocketFactory sslSocketFactory) {
        this.endpoint = endpoint;
        this.sslSocketFactory = sslSocketFactory;
        // Posts whatever was queued before an endpoint existed.
        flush(true);
    }

    void updateState(JSONObject state) {
        this.state = state;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            batches.clear();
        }
    }

    /** Queues the event and posts the queue. */
    void send(JSONObject event) {
        track(event);
        flush(true);
    }

    /** Queues the event with the client's state; it goes with the next post. */
    void track(JSONObject event) {
        if (!enabled || event == null) {
            return;
        }
        try {
            // A failed merge of the state is only logged; the event is still queued.
            JsonUtils.merge(state, event, false);
        } catch (JSONException e) {
            Logger.error("Upstream.Uploader", e.toString());
        }
        Event item = new Event(event);
        // An event joins the newest batch when tryAdd accepts it and otherwise opens a new batch
        // at the tail. Batches therefore stay in arrival order, and nextBatch hands out the
        // oldest.
        PendingRequest last = batches.peekLast();
        if (last == null || !last.tryAdd(item)) {
            batches.add(new PendingRequest(item));
        }
    }

    /** Posts the queued batches when there is somewhere to post them. */
    void flush(boolean force) {
        // flush(false) never posts; an empty list or a missing endpoint also skips the post.
        if (force && isReady() && !batches.isEmpty()) {
            // call() runs on the current thread, so flush returns only after it does.
            new PostBatchCallable(this, endpoint, version, sslSocketFactory, headers).call();
        }
    }

    @Override
    public PendingRequest nextBatch() {
        // peekFirst leaves the batch in the list; only requeueBatch or setEnabled(false) take
        // batches out.
        return batches.peekFirst();
    }

    @Override
    public void requeueBatch(PendingRequest batch) {
        batches.remove(batch);
    }

    @Override
    public void reportResult(PostBatchCallable.Delegate.Result result) {
        if (result == PostBatchCallable.Delegate.Result.ERROR) {
            Logger.warn("Upstream.Uploader", batches.size() + " batches kept for the next flush");
        }
    }

    @Override
    public void onUnauthorized() {
        Logger.warn("Upstream.Uploader", "The analytics service refused the credentials");
    }

    @Override
    public boolean isReady() {
        return enabled && endpoint != null;
    }
}

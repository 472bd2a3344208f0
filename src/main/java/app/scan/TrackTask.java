/*
 * Queues one tracking payload for the owner's uploader as a Callable; the uploader is read when
 * the task runs, so it must exist by then.
 */
package app.scan;

import java.util.concurrent.Callable;

import org.json.JSONObject;

final class TrackTask implements Callable<Object> {
    private UpstreamImplementation owner;
    private JSONObject payload;

    TrackTask(UpstreamImplementation owner, JSONObject e) {
        this.owner = owner;
        this.payload = e;
    }

    @Override
    public final Object call() {
       this.owner.uploader.track(payload);
        return null;
    }
}

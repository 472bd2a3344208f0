/*
 * Wraps one analytics message and keeps the JSONObject by reference, so later changes to it show
 * through.
 */
package app.scan;

import org.json.JSONObject;

/**
 * One analytics event as it is queued and posted: its JSON message (see AppState). PendingRequest
 * batches events and adds the send time to the message's "time" object.
 */
public final class Event {
    public final JSONObject json;

    public Event(JSONObject json) {
        this.json = json;
    }
}

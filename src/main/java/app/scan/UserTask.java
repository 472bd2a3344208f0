/*
 * Records the id in the owner's config under user_id and puts it into the shared state as a "user"
 * object holding only id. call always returns null.
 */
package app.scan;

import org.json.JSONObject;

import java.util.concurrent.Callable;

/** Puts the user into the state every event carries, and keeps it; no id removes it. */
final class UserTask implements Callable<Object> {
    private final UpstreamImplementation owner;
    private final User user;

    UserTask(UpstreamImplementation owner, User user) {
        this.owner = owner;
        this.user = user;
    }

    @Override
    public final Object call() throws Exception {
        owner.config.put("user_id", user.id);
        owner.putState("user", user.id == null ? null : new JSONObject().put("id", user.id));
        return null;
    }
}

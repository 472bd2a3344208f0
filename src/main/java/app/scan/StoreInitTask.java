/*
 * Restores the analytics client's saved user and opt-out state from Storage when run as a
 * Callable.
 */
package app.scan;

import android.content.Context;

import java.util.concurrent.Callable;

/** Starts the analytics client from its store: the user and the opt-out it kept. */
final class StoreInitTask implements Callable<Object> {
    private final UpstreamImplementation owner;
    private final Storage storage;
    private final Context context;

    StoreInitTask(UpstreamImplementation owner, Storage storage, Context context) {
        this.owner = owner;
        this.storage = storage;
        this.context = context;
    }

    @Override
    public final Object call() throws Exception {
        String user = storage.get("user_id", null);
        if (user != null) {
            owner.registry.id = user;
            // The saved id goes on the registry before UserTask runs, so that task works with it.
            new UserTask(owner, owner.registry).call();
        }
        // Upload stays enabled unless the stored opt-out reads true; a missing value counts as
        // "false".
        owner.uploader.setEnabled(!Boolean.parseBoolean(storage.get("opt_out", "false")));
        // Set last, after the user and upload state are restored.
        owner.started = true;
        return null;
    }
}

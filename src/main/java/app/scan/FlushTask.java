/*
 * Wraps a forced flush of the owner's uploader as a Callable so it can be queued and run on an
 * executor thread.
 */
package app.scan;

import java.util.concurrent.Callable;

final class FlushTask implements Callable<Object> {

    private UpstreamImplementation owner;

    FlushTask(UpstreamImplementation owner) {
        this.owner = owner;
    }

    @Override
    public final Object call() {

        // The uploader is read when the task runs, not when it is built, so it must exist by then.
        this.owner.uploader.flush(true);

        return null;
    }
}

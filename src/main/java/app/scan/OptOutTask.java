/*
 * Run as a Callable, it stores opt_out as the inverse of enabled, so the value is "true" when
 * sending is turned off. It then switches the owner's uploader and always returns null.
 */
package app.scan;

import java.util.concurrent.Callable;

/** Turns the analytics client's sending on or off, and keeps the choice. */
final class OptOutTask implements Callable<Object> {
    private final UpstreamImplementation owner;
    private final boolean enabled;

    OptOutTask(UpstreamImplementation owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public final Object call() {
        owner.config.put("opt_out", String.valueOf(!enabled));
        owner.uploader.setEnabled(enabled);
        return null;
    }
}

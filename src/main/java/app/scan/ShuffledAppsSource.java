/*
 * An installed-apps source that shuffles its package list with a fresh Random after each execute,
 * including the execute that createResult triggers, so package paths come out in random order. It
 * reports source type 6.
 */
package app.scan;

import java.util.Collections;
import java.util.Random;

/**
 * Installed applications in random order
 */
public final class ShuffledAppsSource extends InstalledAppsSource {
    protected ShuffledAppsSource(final long id) {
        super(id, true);
    }

    @Override
    public final int getSourceType() {
        return 6;
    }

    @Override
    public final boolean execute() {
        final boolean res = super.execute();
        Collections.shuffle(packageNames, new Random());
        return res;
    }
}

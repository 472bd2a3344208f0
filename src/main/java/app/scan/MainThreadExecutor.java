/*
 * Executes tasks by posting them to a Handler on the given looper, so they run on that looper's
 * thread.
 */
package app.scan;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
    private final Handler handler;

    public MainThreadExecutor(Looper looper) {
        this.handler = new Handler(looper);
    }

    @Override
    public final void execute(java.lang.Runnable runnable) {
        this.handler.post(runnable);
    }
}

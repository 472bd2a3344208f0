/*
 * Holds process-wide background resources created once in the static initializer: a started
 * HandlerThread whose Looper callers can attach handlers to, and a cached thread pool that runs
 * posted Runnables.
 */
package app.scan;

import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackgroundExecutor {

	private static HandlerThread thread;
	private static ExecutorService executor;
	
	static {
		thread = new HandlerThread("BackgroundHandler", 1);
		thread.start();
		executor = Executors.newCachedThreadPool();
	}
	
	public static void post(java.lang.Runnable runnable) {
		executor.execute(runnable);
	}
	
	public static Looper getLooper() {
		return thread.getLooper();
	}
	
}

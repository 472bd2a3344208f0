package app.scan;

import java.util.List;

/**
 * Abstract type for scan tasks that produce a {@link ScanResult}.
 */

public abstract class ScanTask2 extends ScanTask
{
	// extra paths to scan
	public List<String> extraPaths;

	/**
	 * Read and written only through the synchronized accessors, so progress set on the worker
	 * thread is seen by readers on other threads.
	 */
	private long progress2;

	public int matchCount = 0;
	public int scanCount = 0;

	/** Wall-clock time (ms) at which the job started running; 0 until it starts. */
	public long startTime;

	/** Wall-clock time (ms) at which the job finished; 0 until it finishes. */
	public long endTime;

	// The search target.
	private final String name;

	String resultPath;

	/**
	 * Passed through unchanged from the constructor; subclasses decide what it means.
	 */
	final boolean deep;

	List<ScanResolver> filters;

	public ScanTask2(final long id, final String name, final boolean isInfinite, boolean deep, List<ScanResolver> filters)
	{
		super(id, isInfinite);

		this.name = name;
		resultPath = null;
		this.deep = deep;
		this.filters = filters;
	}

	/**
	 * Subclasses may override this; ApkScanTask returns the APK path instead, which is null until
	 * resolved.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Get an indication of forward progress through the task. The
	 * interpretation is specific to the task scope.
	 *
	 * @return the progress value.
	 */
	public final synchronized long getProgress() {
		return progress2;
	}

	/**
	 * Set the {@link #getProgress()} status.
	 *
	 * @param progress the progress value.
	 */
	public final synchronized void setProgress(long progress) {
		this.progress2 = progress;
	}

	/**
	 * Execute the task.
	 */
	public abstract boolean execute();

	public abstract ScanResult createResult();

	public static final class ScanResult
	{
		String path;
		String packageName;
		boolean found;

		public ScanResult() {
			path = null;
			packageName = null;
			found = false;
		}
	}
}

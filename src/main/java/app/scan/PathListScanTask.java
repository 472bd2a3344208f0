/*
 * Scan task that carries a path list and a hidden-file flag for package code to read; its cancel
 * does nothing.
 */
package app.scan;

import java.util.List;

public final class PathListScanTask extends ScanTask {
	final boolean includeHidden;
	final List<String> paths;


	public PathListScanTask(long timeout, boolean includeHidden, List<String> paths) {
		super(timeout);
		this.includeHidden = includeHidden;
		this.paths = paths;
	}

	@Override
	public final int getSourceType() {
		return 443312;
	}

	@Override
	public final void cancel() { }
}

/*
 * Looks up an installed package through PackageManager and keeps its public source directory as
 * the APK path. createResult() runs execute() first if no path is held yet, then builds a
 * ScanResult only once, since scanned blocks any later result.
 */
package app.scan;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Task that resolves an installed package to the path of its APK.
 */
public final class ApkScanTask extends ScanTask2
{
	public final String packageName;
	private String apkPath;
	private boolean scanned;

	public ApkScanTask(long id, String pkgId, boolean oneShot)
	{
		// No name or filters are passed, and oneShot goes into ScanTask2's deep slot.
		super(id, null, false, oneShot, null);

		packageName = pkgId;
		apkPath = null;
		scanned = false;
	}

	@Override
	public final boolean execute()
	{
		boolean found = false;
		final PackageManager pm = ScannerService.getContext().getPackageManager();

		try {
			final PackageInfo pkgStat = pm.getPackageInfo(packageName, 0);
			final android.content.pm.ApplicationInfo  apkStat = pkgStat.applicationInfo;

			apkPath = apkStat.publicSourceDir;
			setProgress(1);
			found = true;
		}
		catch (PackageManager.NameNotFoundException e) {
			progress = 101;
			// A missing package gives false and leaves apkPath null.
			setProgress(0);
		}
		return found;
	}

	@Override
	public final ScanResult createResult()
	{
		ScanResult result = null;
		// Later calls, or a package that was not found, return null.
		if (! scanned) {
			if (apkPath == null) execute();
			if (apkPath != null) {
				resultPath = apkPath;
				result = new ScanResult();
				result.path = apkPath;
				result.packageName = this.packageName;
				result.found = true;
				scanned = true;
			}
		}
		return result;
	}

	/**
	 * See Javadoc in {@link ScanTask}.
	 */
	@Override
	public final int getSourceType() {
		return 1;
	}

	/**
	 * Signal to the task that it should stop executing.
	 */
	@Override
	public final void cancel() {
		state = ScanTask.State.CANCELLED;
	}

	@Override
	public final String getName() {
		// Stays null until execute() finds the package.
		return apkPath;
	}
}

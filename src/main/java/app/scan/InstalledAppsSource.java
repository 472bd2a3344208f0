/*
 * Lists installed packages through the PackageManager once, on the first execute or on the first
 * call that needs the list. It keeps only packages whose application info has a public source dir.
 * createResult then walks the name list with a cursor and re-fetches each package's info,
 * returning one result per call with that package's path. execute, createResult and
 * getPackageNames are synchronized. cancel sets a flag that stops the listing and makes
 * createResult and getPackageNames return null.
 */
package app.scan;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to cache installed applications on device.
 */
public class InstalledAppsSource extends ScanTask2 {
    protected List<String> packageNames = null;
    /**
     * Counter
     */
    private int cursor = 0;
    private boolean cancelled = false;
    private final PackageManager packageManager;

    {
        // Runs before the constructor body, so ScannerService.getContext() must return a context
        // when the source is built.
        packageManager = ScannerService.getContext().getPackageManager();
    }

    public InstalledAppsSource(final long id, final boolean shuffled) {
        super(id, null, false, shuffled, null);
    }

    @Override
    public synchronized boolean execute() {
        /**
         * Parse installed packages if not yet recorded
         */
        if (packageNames == null) {
            packageNames = new ArrayList<>();
            List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
            for (final PackageInfo info : packageInfos) {
                // A cancel during listing keeps the names gathered so far. The list stays
                // non-null, so it is never rebuilt.
                if (cancelled) break;
                else if (info == null || info.applicationInfo == null || info.applicationInfo.publicSourceDir == null) {
                    continue;
                }
                /**
                 * Only the package name is recorded; the path is looked up again when a result is created.
                 */
                packageNames.add(info.packageName);
            }
            // Progress equals the number of usable packages, for example 3 when 3 of 5 packages
            // had a public source dir.
            setProgress(packageNames.size());
            cursor = 0;
        }
        return true;
    }

    @Override
    public final synchronized ScanResult createResult() {
        ScanResult newResult = null;
        if (cancelled) {
            return null;
        }
        if (packageNames == null) {
            execute();
        }

        if (packageNames.size() != 0) {
            while (newResult == null && cursor < packageNames.size() && !cancelled) {
                String sandbox = packageNames.get(cursor);

                try {
                    // A package removed since the listing throws NameNotFoundException and is
                    // skipped. finally advances the cursor in every case, so each name is tried
                    // only once. For names [a, b] with b uninstalled, the first call returns a and
                    // the second returns null.
                    String publicSourceDir = packageManager.getPackageInfo(sandbox, 0).applicationInfo.publicSourceDir;
                    if (publicSourceDir != null) {
                        newResult = new ScanResult();
                        newResult.path = publicSourceDir;
                        newResult.packageName = sandbox;
                        newResult.found = true;
                    }
                }
                catch (PackageManager.NameNotFoundException ex) {
                }
                finally {
                    ++cursor;
                }
            }
        }
        return newResult;
    }

    @Override
    public int getSourceType() {
        return 3;
    }

    @Override
    public final void cancel() {
        state = State.CANCELLED;
        cancelled = true;
    }

    public final synchronized List<String> getPackageNames() {
        if (cancelled)
            return null;
        if (packageNames == null)
            execute();
        // An empty list is reported as null, the same as a cancelled source.
        if (packageNames.size() == 0) {
            return null;
        }
        return packageNames;
    }

}

/*
 * Records details of installed packages into the owner's scanStore on a separate thread, for a
 * scan task that has just been queued. It picks the package names from the task according to its
 * source type. It looks each name up through the platform PackageManager and derives a label, a
 * modification time and the install, system, external-storage and trusted flags. It saves one row
 * per package. For job types 3, 6 and 8 it then calls deleteOlderThan with the time captured when
 * run began.
 */
package app.scan;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

final class PackageScanThread extends Thread {
    private ScanController owner;
    private ScanTask job;
    private int jobType;

    PackageScanThread(final ScanController owner, final ScanTask job, final int jobType) {
        this.owner = owner;
        this.job = job;
        this.jobType = jobType;
    }

    @Override
    public final void run() {
        // Taken before any package is saved, this is the cutoff later passed to deleteOlderThan
        // for job types 3, 6 and 8.
        final long currentTimeMillis = System.currentTimeMillis();
        final ScanTask job = this.job;
        final int sourceType = job.getSourceType();
        List<String> list2 = new ArrayList<>();
        // Source type 1 covers one package, so the list holds only the task's packageName. Types 3
        // and 6 read names from the task itself as an InstalledAppsSource, and types 5, 7 and 8
        // read them from a CompositeTask's installedSource. Any other type leaves the list empty,
        // so nothing is saved or deleted.
        if (sourceType == 1) {
            final ArrayList<String> names;
            names = new ArrayList<>();
            final ApkScanTask apkScanTask = (ApkScanTask)job;
            names.add(apkScanTask.packageName);
            list2 = names;
        }
        else if (sourceType != 3 && sourceType != 6) {
            if (sourceType == 5 || sourceType == 7 || sourceType == 8) {
                list2 = ((CompositeTask)job).installedSource.getPackageNames();
            }
        }
        else {
            list2 = ((InstalledAppsSource)job).getPackageNames();
        }

        // A null or empty name list ends the run with no saves and no cleanup.
        if (list2 != null && !list2.isEmpty()) {
            final android.content.pm.PackageManager packageManager = ScannerService.getContext().getPackageManager();
            if (packageManager != null) {
                for (final String packageName : list2) {
                    PackageInfo packageInfo;
                    try {
                        packageInfo = packageManager.getPackageInfo(packageName, 0);
                    }
                    catch (android.content.pm.PackageManager.NameNotFoundException ex) {
                        continue;
                    }
                    final String publicSourceDir = packageInfo.applicationInfo.publicSourceDir;
                    final String appLabel = PackageUtils.getLabel(ScannerService.getContext().getPackageManager(), packageInfo);
                    String label;
                    // With no label, the last path segment is used, so /data/app/x/base.apk
                    // becomes base.apk.
                    if (TextUtils.isEmpty(appLabel)) {
                        final String[] split = publicSourceDir.split("/");
                        label = split[split.length - 1];
                    }
                    else {
                        label = appLabel;
                    }
                    long modifiedTime;
                    // Takes the later of the two times. For a package never updated since install,
                    // lastUpdateTime is not greater, so firstInstallTime is used.
                    if (packageInfo.lastUpdateTime > packageInfo.firstInstallTime) {
                        modifiedTime = packageInfo.lastUpdateTime;
                    }
                    else {
                        modifiedTime = packageInfo.firstInstallTime;
                    }
                    boolean installed;
                    if (packageInfo.firstInstallTime > 0L) {
                        installed = true;
                    }
                    else {
                        installed = false;
                    }
                    final boolean systemPackage = PackageUtils.isSystemPackage(packageInfo);
                    // When bit 0x40000 of the application flags is set, onExternal is true at
                    // once. Otherwise it becomes true only for a package that has a
                    // firstInstallTime of zero, is not a system package, and has a source dir
                    // starting with the external storage path. Every other branch leaves it false.
                    final boolean b = (packageInfo.applicationInfo.flags & 0x40000) != 0;
                    boolean onExternal = b;
                    if (!b) {
                        onExternal = b;
                        if (!installed) {
                            onExternal = b;
                            if (!systemPackage) {
                                final String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                                onExternal = b;
                                if (!TextUtils.isEmpty(absolutePath)) {
                                    onExternal = b;
                                    if (!TextUtils.isEmpty(publicSourceDir)) {
                                        onExternal = publicSourceDir.startsWith(absolutePath);
                                    }
                                }
                            }
                        }
                    }
                    final boolean trusted = PackageUtils.isTrusted(ScannerService.getContext().getPackageManager(), packageInfo.packageName);
                    this.owner.scanStore.saveApp(packageName, publicSourceDir, label, modifiedTime, onExternal, installed, systemPackage, trusted);
                }
                // jobType is the value given to the constructor, which enqueueJob fills with the
                // task's source type.
                if (this.jobType == 3 || this.jobType == 6 || this.jobType == 8) {
                    this.owner.scanStore.deleteOlderThan(currentTimeMillis);
                }
            }
        }
    }
}

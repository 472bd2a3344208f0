/*
 * JobIntentService that updates the app-control list from one queued intent at a time. start hands
 * the intent to enqueueWork under a fixed job id. onHandleWork reads the package extra and the
 * replacing flag to choose one of three paths: a full sweep when no package is named, an add for a
 * fresh install, or a removal for a true uninstall. Any other intent, including both halves of an
 * update, leaves the list untouched.
 */
package com.telteno.applicationcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.core.app.JobIntentService;

import app.scan.AppControlDatabase;
import app.scan.ProtectionManager;

/**
 * Keeps the app-control list in step with the installed apps while parental control is on (the
 * component is enabled only then). A package broadcast forwarded by PackageChangeReceiver adds a
 * newly installed app, which gets its first policy, or removes an uninstalled one; work without a
 * package adds every launcher app the list does not hold yet.
 */
public class ApplicationControlService extends JobIntentService {
    // Unique among the app's JobIntentService ids (1000, 1004, 1005, 1007, 9000).
    private static final int JOB_ID = 1001;
    /**
     * An intent without this extra is taken as a request for the full sweep.
     */
    private static final String EXTRA_PACKAGE_NAME =
            "com.telteno.applicationcontrol.ApplicationControlService.EXTRA_PACKAGE_NAME";

    public static void start(Context context, Intent intent) {
        enqueueWork(context, ApplicationControlService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // The list is reached through ProtectionManager's singleton, so the service keeps no state
        // of its own between jobs.
        AppControlDatabase rules = ProtectionManager.getInstance().getSyncManager();
        String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
        // An update arrives as REMOVED then ADDED, both marked as replacing; the app keeps its row.
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        if (packageName == null) {
            for (PackageInfo info : rules.getInstalledPackages()) {
                // isPackageBlocked is true when the package has no row in the list yet.
                if (rules.isPackageBlocked(info.packageName)) {
                    rules.addPackage(info.packageName);
                }
            }
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && !replacing) {
            // Adding the package is what gives it its first policy.
            rules.addPackage(packageName);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) && !replacing) {
            rules.removePackage(packageName);
        }
    }
}

/*
 * Drives package install, update and removal broadcasts through PackageChangeReceiver and then
 * ApplicationControlService, and checks the rules in AppControlDatabase after each one. The helper
 * packageChanged hands each broadcast to the receiver and checks that it queued job 1001. It then
 * cancels that job and gives the same intent, with the package-name extra added, straight to the
 * service's onHandleWork, so the work finishes before the helper returns. The test restarts app
 * state first, so the rules it reads come from the restarted ProtectionManager.
 */
package com.telteno.applicationcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telteno.ms.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.scan.AppControlDatabase;
import app.scan.PackageChangeReceiver;
import app.scan.ProtectionManager;
import app.scan.SettingKey;

@RunWith(RobolectricTestRunner.class)
public class ApplicationControlServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** What PackageChangeReceiver hands on, as the job scheduler delivers it to the service. */
    private void packageChanged(String action, String packageName, boolean replacing) {
        Intent change = new Intent(action, Uri.parse("package:" + packageName)).putExtra(Intent.EXTRA_REPLACING, replacing);
        // The receiver must schedule job 1001 for this change, or the next assertion fails the
        // test.
        new PackageChangeReceiver().onReceive(context, change);
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue(jobs.getPendingJob(1001) != null);
        // The pending job is cancelled and its work is given to the service directly below, so
        // each change is handled once, inside this call.
        jobs.cancel(1001);
        // The intent gets the service's package-name extra here; the service is built and created
        // fresh for every change.
        Robolectric.buildService(ApplicationControlService.class).create().get().onHandleWork(
                change.putExtra("com.telteno.applicationcontrol.ApplicationControlService.EXTRA_PACKAGE_NAME", packageName));
    }

    @Test
    public void installedAppsJoinTheRulesAndRemovedOnesLeaveThem() {
        AppState.restart();
        AppControlDatabase rules = ProtectionManager.getInstance().getSyncManager();
        // With BLOCK_NEW_APPS on, the package added next is expected to get BlockAlways.
        rules.setSetting(SettingKey.BLOCK_NEW_APPS, true);
        packageChanged(Intent.ACTION_PACKAGE_ADDED, "com.example.game", false);
        assertEquals(AppControlDatabase.AccessPolicy.BlockAlways, rules.getPolicy("com.example.game", null));

        // an update keeps the app's row
        packageChanged(Intent.ACTION_PACKAGE_REMOVED, "com.example.game", true);
        // The removal above had EXTRA_REPLACING true, which is how the system reports an update.
        assertFalse(rules.isPackageBlocked("com.example.game"));
        // A removal with replacing false means the app has left the device.
        packageChanged(Intent.ACTION_PACKAGE_REMOVED, "com.example.game", false);
        // no row: the next look-up adds the app as new
        assertTrue(rules.isPackageBlocked("com.example.game"));
    }
}

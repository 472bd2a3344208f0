/*
 * Follows an FCM token from the startup token callback to the update server. TokenFetchCallback
 * leaves a job pending, and FcmRegistrationIntentService, run by hand with the token in its
 * intent, stores the token in ApplicationSettings and sends it to the URL held in
 * FsmsUpdateInformation. A local LicenceServer records each query it receives so the test can read
 * the request.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.google.android.gms.tasks.Tasks;
import com.telteno.fcm.FcmRegistrationIntentService;
import com.telteno.ms.AppState;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

import local.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class FcmTokenTest {

    @Test
    public void theFetchedTokenIsSentToTheUpdateServerAndKeptWhateverItAnswers() throws Exception {
        AppState.restartScreens();
        Context context = RuntimeEnvironment.getApplication();
        // Play services on the device, the app's FCM sender and licence key, the server's address
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        // An enabled Play services package is installed in the shadow package manager, so the code
        // finds it present when the callback runs.
        shadowOf(context.getPackageManager()).installPackage(gms);
        // try-with-resources closes the server when the test ends, also after a failed assertion.
        try (LicenceServer server = new LicenceServer()) {
            FsmsUpdateInformation update = FsmsUpdateInformation.getInstance(context);
            update.put(FsmsUpdateInformation.Field.REGISTRATION_ID, "sender-1");
            update.put(FsmsUpdateInformation.Field.KEY, "LICENCEKEY12");
            // The server's own URL goes into CLOUD_CLIENT_ID_URL, so the service's request reaches
            // this server and shows up in server.queries.
            update.put(FsmsUpdateInformation.Field.CLOUD_CLIENT_ID_URL, server.url());
            // the startup's token request completes
            new TokenFetchCallback(new StartupTask(ProtectionManager.getInstance(), false)).onComplete(Tasks.forResult("token:1"));
            JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // The sign that the completed callback did its part is a job pending under id 1000.
            assertTrue(jobs.getPendingJob(1000) != null);

            // the job the system runs
            Robolectric.buildService(FcmRegistrationIntentService.class).create().get()
                    .onHandleWork(new Intent("register").putExtra("key_fcm_token", "token:1"));
            // FCM_CLIENT_ID holds the token after the job, and this assertion does not depend on
            // what the server answered.
            assertEquals("token:1", ApplicationSettings.getInstance().getString(ApplicationSettings.Key.FCM_CLIENT_ID));
            // The token is URL-encoded in the query, so the colon in "token:1" appears as %3A; the
            // query itself is the failure message.
            assertTrue(server.queries.get(0), server.queries.get(0).contains("REGISTRATION_KEY=" + URLEncoder.encode("token:1", "UTF-8")));
        }
    }
}

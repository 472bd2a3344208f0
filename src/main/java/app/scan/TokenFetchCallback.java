/*
 * Receives the outcome of the FCM token request that StartupTask starts. On failure it logs an
 * error and stops; on success it registers the token using the task's forceStart flag.
 */
package app.scan;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class TokenFetchCallback implements OnCompleteListener<String> {
    private StartupTask task;

    TokenFetchCallback(StartupTask startupTask) {
        this.task = startupTask;
    }

    @Override
    public final void onComplete(Task<String> completedTask) {
        if (!completedTask.isSuccessful()) {
            PendingRequest.log("E", "RuntimeEngine", "Fetching FCM token failed");
            return;
        }
        FcmHelper.registerFcmToken(this.task.forceStart, completedTask.getResult());
    }
}

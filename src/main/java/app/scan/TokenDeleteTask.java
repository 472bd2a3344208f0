/*
 * Asks Firebase Messaging to delete this device's messaging token and waits for the answer on the
 * calling thread. It then settles the given TaskCompletionSource, so whoever holds its Task sees
 * either a null result or the failure.
 */
package app.scan;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Deletes the FCM token of the device and completes the given task source with the outcome.
 * It blocks until Firebase has answered, so it runs on a background executor.
 */
public final class TokenDeleteTask implements java.lang.Runnable {
    private final FirebaseMessaging messaging;
    private final TaskCompletionSource source;

    public TokenDeleteTask(FirebaseMessaging messaging, TaskCompletionSource source) {
        this.messaging = messaging;
        this.source = source;
    }

    @Override
    public void run() {
        try {
            Tasks.await(messaging.deleteToken());
            source.setResult(null);
        } catch (InterruptedException e) {
            // Catching the exception cleared the interrupt flag; setting it again lets the
            // executor thread still see the interrupt.
            Thread.currentThread().interrupt();
            source.setException(e);
        } catch (Exception e) {
            // ExecutionException carries the Firebase failure.
            source.setException(e);
        }
    }
}

/*
 * Runs one licence exchange with the server in two requests. The first is the activation or update
 * request, whose XML answer is flattened into a table; the second is an acceptance request built
 * from that table's new key. A service start runs runUpdate on a single worker thread. A scheduled
 * start then clears the alarm time and schedules the next run, and each start stops the service by
 * its own startId. Every outcome is Activity.RESULT_OK or a negative code, and only success
 * records the last update date.
 */
package com.telteno.updater;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Xml;

import com.telteno.ms.settings.ApplicationSettings;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.scan.MessageType;
import app.scan.UpdateManagerHelper;
import app.scan.UpdateScheduler;

/**
 * Sends the activation or update request to the licence server. The scheduler's alarm starts the
 * service (extra SERVICE_TYPE 1), which runs one update and schedules the next;
 * UpdateHelperActivity calls {@link #runUpdate} directly.
 */
public class UpdaterService extends Service {
    private static final String EXTRA_SERVICE_TYPE = "com.telteno.updater.UpdaterService.SERVICE_TYPE";
    /**
     * Only starts whose extra is 1 reschedule; a start without the extra reads 0 and just runs the
     * update.
     */
    private static final int SERVICE_TYPE_SCHEDULED = 1;

    // Result codes as UiHelper.showErrorDialog groups them: -5 with the connection failures, -6
    // with the refusals whose text depends on whether the app was activated before, -19 a refused
    // subscription key (the callers then reopen the key editor). A server that answers with a
    // status other than 200 gives no body (RegistrationClient), which counts as a refusal.
    private static final int RESULT_NO_CONNECTION = -5;
    private static final int RESULT_LICENCE_REFUSED = -6;
    private static final int RESULT_KEY_REFUSED = -19;

    /** The key that an accepting answer hands over, flattened as UpdateRequestBuilder reads it. */
    private static final String ANSWER_NEW_KEY = "avupdate_product_license_information_key";

    /**
     * A single thread runs the updates one after another, so two starts of this service never
     * reach the server at once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // A null key makes this an update of the current licence rather than an
                // activation.
                runUpdate(getApplicationContext(), null);
                if (intent != null && intent.getIntExtra(EXTRA_SERVICE_TYPE, 0) == SERVICE_TYPE_SCHEDULED) {
                    // The alarm has fired: clear its time so the scheduler counts from the last
                    // update instead of from the passed alarm.
                    ApplicationSettings.getInstance().setScheduledUpdateTime(ApplicationSettings.EPOCH_DATE);
                    UpdateScheduler.getInstance().scheduleDefault();
                }
                // stopSelf with this startId stops the service only if no newer start has come in,
                // so a queued update still runs.
                stopSelf(startId);
            }
        });
        // A killed service is not restarted with a null intent; it runs again only on the next
        // start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // shutdown lets a running update finish but takes no new ones.
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * Activates the subscription key, or, without a key, updates the current licence. Blocks for
     * up to the helper's timeout, so it must not run on the main thread. The server's answer must
     * carry a new licence key, which is then accepted in a second request; anything else is a
     * refusal. Storing the accepted licence is not done here: nothing in the app says how the
     * answer maps onto FsmsUpdateInformation.
     *
     * @return Activity.RESULT_OK, or one of the negative result codes above
     */
    public static int runUpdate(Context context, String subscriptionKey) {
        // For example, the key "ABCD" gives mmtActivate and refusal code -19, while null or ""
        // gives mmtUpdate and -6.
        final boolean activation = !TextUtils.isEmpty(subscriptionKey);
        final int refused = activation ? RESULT_KEY_REFUSED : RESULT_LICENCE_REFUSED;
        final UpdateManagerHelper helper = new UpdateManagerHelper(context);
        final UpdateManagerHelper.RemoteTask task = new UpdateManagerHelper.RemoteTask(1);
        task.param = activation ? MessageType.mmtActivate : MessageType.mmtUpdate;
        task.data = subscriptionKey;
        try {
            InputStream answerStream = helper.runRemoteTask(task);
            // A missing answer body is a refusal; -5 is kept for exceptions from the transport.
            if (answerStream == null) {
                return refused;
            }
            Hashtable<String, String> answer;
            // The stream is closed even when parsing throws, and that exception reaches the catch
            // below as a refusal.
            try {
                answer = readAnswer(answerStream);
            } finally {
                answerStream.close();
            }
            // A missing or blank key ends the run here with the refusal code, before any second
            // request is sent.
            if (TextUtils.isEmpty(answer.get(ANSWER_NEW_KEY))) {
                return refused;
            }
            // The helper hands the answer to its request builder, which takes the new key and the
            // acceptance address from it.
            InputStream accepted = helper.openKeyAcceptStream(activation, answer);
            if (accepted == null) {
                return refused;
            }
            // Only the arrival of the acceptance matters, so its body is closed unread.
            accepted.close();
        } catch (Exception e) {
            // runRemoteTask passes the transport's IOException on unchecked (no connection); an
            // answer that is not readable XML is a refusal.
            return e instanceof IOException ? RESULT_NO_CONNECTION : refused;
        }
        // Reached only when both requests succeeded, so a failed run leaves the last update date
        // unchanged.
        ApplicationSettings.getInstance().setLastUpdateDate(new Date());
        return Activity.RESULT_OK;
    }

    /**
     * Reads the XML answer into the flat table UpdateRequestBuilder uses: each text element under
     * its path of element names joined by "_", e.g. avupdate/product/license/information/key as
     * "avupdate_product_license_information_key".
     */
    private static Hashtable<String, String> readAnswer(InputStream in) throws Exception {
        // path is a stack of the currently open element names; for example, text K1 inside
        // avupdate/product/license/information/key arrives while path is [avupdate, product,
        // license, information, key].
        Hashtable<String, String> answer = new Hashtable<>();
        ArrayList<String> path = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser detect it from the document itself.
        parser.setInput(in, null);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                path.add(parser.getName());
            } else if (event == XmlPullParser.END_TAG) {
                // Each END_TAG pops the name its START_TAG pushed, so path always matches the open
                // elements of a well-formed document.
                path.remove(path.size() - 1);
            } else if (event == XmlPullParser.TEXT && !path.isEmpty()) {
                String text = parser.getText().trim();
                if (!text.isEmpty()) {
                    // Sibling elements with the same name produce the same key, and put keeps only
                    // the last one's text; attributes are never read.
                    answer.put(TextUtils.join("_", path), text);
                }
            }
        }
        return answer;
    }
}

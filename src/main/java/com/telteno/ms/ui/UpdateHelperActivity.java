/*
 * Runs UpdaterService.runUpdate on a worker thread while the screen shows a message chosen by
 * starting_dialog_code, then posts the result back to the main thread and finishes with it as the
 * result code. Back sets RESULT_CANCELED first, and the posted result is then dropped because the
 * activity is already finishing, so the caller gets exactly one outcome.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.updater.UpdaterService;

/**
 * Runs one activation (extra updatehelper.subscription_key) or licence update against the licence
 * server while showing a progress text, then finishes with the outcome as its result code: -1 when
 * the server accepted, a negative error code when it refused or could not be reached (see
 * UpdaterService.runUpdate), RESULT_CANCELED when the user left with Back. Shown as a dialog over
 * the caller unless updatehelper.subscription_force_fullscreen is left at its default, true.
 */
public class UpdateHelperActivity extends TrackableActivity {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // The manifest entry keeps configuration changes from recreating the screen, which would send
    // the request a second time.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_helper_activity);
        // Touches outside the dialog window must not close it and lose the result of a request
        // that is still running.
        setFinishOnTouchOutside(false);
        if (getIntent().getBooleanExtra("updatehelper.subscription_force_fullscreen", true)) {
            // The default of the extra is true, so callers that omit it get the full-screen
            // layout.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // 1: a key typed by the user, 3: after a purchase, otherwise a manual update.
        final int messageId;
        switch (getIntent().getIntExtra("updatehelper.starting_dialog_code", 0)) {
            case 1:
                messageId = R.string.update_helper_activating;
                break;
            case 3:
                messageId = R.string.update_helper_confirming_purchase;
                break;
            default:
                messageId = R.string.update_helper_updating;
                break;
        }
        ((TextView) findViewById(R.id.update_helper_message)).setText(messageId);

        // Null when the extra is absent; runUpdate receives null in that case.
        final String subscriptionKey = getIntent().getStringExtra("updatehelper.subscription_key");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks this worker thread, not the main thread, for as long as the server
                // exchange takes.
                final int result = UpdaterService.runUpdate(getApplicationContext(), subscriptionKey);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After Back the activity is finishing, so the late result cannot
                        // overwrite RESULT_CANCELED.
                        if (!isFinishing()) {
                            setResult(result);
                            finish();
                        }
                    }
                });
            }
        }, "UpdateHelper").start();
    }

    @Override
    public void onBackPressed() {
        // The request goes on in the background; its outcome is no longer reported.
        setResult(RESULT_CANCELED);
        // Called after setResult, so the cancel code is in place before the activity finishes.
        super.onBackPressed();
    }

    @Override
    public final String getTrackingViewName() {
        return null;
    }
}

/*
 * Lets the user pick a daily usage limit from fourteen fixed steps on a seek bar, and stores it as
 * the limit of seven schedules whenever the screen pauses. onCreate reads schedule 2's daily
 * limit, rounds it to a step index and places the slider there. Each slider change recomputes
 * limitMillis and posts MESSAGE_UPDATE_LIMIT, whose handler refreshes the hours label. onPause
 * builds a TimeLimitSchedule for each flag from limitMillis and writes it through the shared
 * AppControlDatabase. Continue moves on to the application list in time-limit mode, and Cancel
 * finishes with RESULT_OK.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackableActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import app.scan.AppControlDatabase;
import app.scan.ProtectionManager;
import app.scan.TimeLimitSchedule;

public class ParentalControlSetDailyLimitActivity extends TrackableActivity implements View.OnClickListener, Handler.Callback {
    /**
     * The what value for label refreshes; handleMessage leaves every other value unhandled.
     */
    private static final int MESSAGE_UPDATE_LIMIT = 325;

    /**
     * Selectable limits in hours, indexed by slider progress. The 14 entries give indices 0 to 13,
     * which is why setMax(13) and the fallback in indexForMillis both use 13: half-hour steps up
     * to 4, whole hours up to 8, then 12 and 16.
     */
    private static final double[] LIMIT_HOURS = {0.5, 1, 1.5, 2, 2.5, 3, 3.5, 4, 5, 6, 7, 8, 12, 16};

    /**
     * The current choice in milliseconds; the largest step, 16 hours, is 57,600,000 ms, well
     * inside int range.
     */
    private int limitMillis;
    private AppControlDatabase appPolicy;

    private TextView limitLabel;
    /**
     * Package-private so ResetLimitClickListener can move the slider back to progress 0, the
     * half-hour step.
     */
    SeekBar limitSeekBar;
    private boolean limitChanged = false;

    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appPolicy = ProtectionManager.getInstance().getSyncManager();

        setContentView(R.layout.parental_control_add_daily_limit_dynamic_layout);
        UiHelper.lockOrientation(this);
        handler = new Handler(this);

        findViewById(R.id.continue_button_parental_control_set_daily_time_limit).setOnClickListener(this);
        findViewById(R.id.cancel_button).setOnClickListener(this);
        findViewById(R.id.reset_limit_button).setOnClickListener(new ResetLimitClickListener(this));

        limitLabel = (TextView) findViewById(R.id.set_parental_control_daily_limit_title);
        limitSeekBar = (SeekBar) findViewById(R.id.add_daily_limit_slider);
        limitSeekBar.setMax(13);

        // The stored limit is rounded up to a step, so the slider never sits between values.
        // limitMillis is then recomputed from that step, not copied, so a stored 4.5 hours becomes
        // 5.
        int limitIndex = indexForMillis(appPolicy.getSchedule(2).dailyLimit);
        limitSeekBar.setProgress(limitIndex);

        limitMillis = (int) (LIMIT_HOURS[limitIndex] * 60 * 60 * 1000);
        limitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
                limitMillis = (int) (LIMIT_HOURS[progress] * 60 * 60 * 1000);
                // Removing any queued update before sending means a burst of progress changes
                // leaves at most one label refresh waiting in the queue.
                handler.removeMessages(MESSAGE_UPDATE_LIMIT);
                handler.sendEmptyMessage(MESSAGE_UPDATE_LIMIT);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The label is first set here, not in onCreate, and on first open it shows the limit read
        // from the stored schedule.
        updateLimitLabel();
    }

    @Override
    public void onPause() {
        // The same limit is written once per flag in this array, seven schedules in all, on every
        // pause, whether or not the slider moved; Cancel and Continue both pass through here. Each
        // write has its own try, so a flag whose write throws is skipped and the rest are still
        // stored.
        int[] timeLimitFlags = {2, 3, 4, 5, 6, 7, 1};
        for (int flag : timeLimitFlags){
            try{
                TimeLimitSchedule limit = new TimeLimitSchedule(flag, limitMillis);
                appPolicy.setSchedule(limit);
            }catch (Exception e) {
            }
        }

        super.onPause();
    }

    private void updateLimitLabel() {
        double hours = (double) limitMillis / 60 / 60 / 1000;

        // Pattern "0" with at most one fraction digit prints whole hours without a decimal point
        // and half steps with one digit: 2.0 becomes "2" and 1.5 stays "1.5".
        NumberFormat formatter = new DecimalFormat("0");
        formatter.setMaximumFractionDigits(1);

        String label = getString(R.string.duration_hours, formatter.format(hours));

        limitLabel.setText(label);
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView.getId() == R.id.continue_button_parental_control_set_daily_time_limit) {
            Intent appIntent = new Intent(ParentalControlSetDailyLimitActivity.this, ParentalControlApplicationListActivity.class);
            appIntent.putExtra("extra_is_set_time_limits_mode", true);
            // FORWARD_RESULT hands this activity's result target to the list activity, so a result
            // that activity sets reaches this screen's caller after finish() below.
            appIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(appIntent);
            finish();
        } else if (clickedView.getId() == R.id.cancel_button) {
            // Cancel still ends in onPause, so the limit shown on the slider is written there as
            // the activity goes away.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Returns the first step at or above the given time, rounding up: 16,200,000 ms is 4.5 hours,
     * which is above 4 and stops at index 8 (5 hours). Zero or negative input gives index 0, and
     * anything over 16 hours falls through to the last index, 13.
     */
    private static int indexForMillis(int millis) {
        double hours = (double) millis / 60 / 60 / 1000;

        for (int i = 0; i < LIMIT_HOURS.length; ++i) {
            if (hours <= LIMIT_HOURS[i])
                return i;
        }

        return 13;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Returning false for other codes lets Handler fall through to its own handleMessage.
        boolean processed = true;
        switch (message.what) {
            case MESSAGE_UPDATE_LIMIT:
                updateLimitLabel();
                break;
            default: processed = false;
        }
        return processed;
    }

    @Override
    public final String getTrackingViewName() {
        return "parental_control_set_daily_limit_activity";
    }
}

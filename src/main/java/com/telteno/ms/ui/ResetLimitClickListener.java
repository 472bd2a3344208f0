package com.telteno.ms.ui;

import android.view.View;

/**
 * Moves the daily-limit slider back to its first step, 0.5 h.
 */
class ResetLimitClickListener implements View.OnClickListener {
    private final ParentalControlSetDailyLimitActivity activity;

    ResetLimitClickListener(ParentalControlSetDailyLimitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Force a progress change so the listener fires even when already at zero
        if(activity.limitSeekBar.getProgress() == 0){
            activity.limitSeekBar.setProgress(1);
        }
        activity.limitSeekBar.setProgress(0);
    }
}

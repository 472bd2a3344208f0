package com.telteno.ms.ui;

/**
 * Reapplies the setup activity's current state to it when run, but only when that state is
 * SECURITY_CODE. The state is read at run time, not when the runnable is created.
 */
class AntiTheftSettingUpStateRunnable implements Runnable {

    private AntiTheftSettingUpActivity activity;

    AntiTheftSettingUpStateRunnable(final AntiTheftSettingUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.state == AntiTheftSettingUpActivity.State.SECURITY_CODE) {
            activity.state.apply(activity);
        }
    }
}

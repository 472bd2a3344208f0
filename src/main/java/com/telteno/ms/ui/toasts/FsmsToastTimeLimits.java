/*
 * Toast reporting a time limit: createView inflates the time-limit layout and formats the
 * child-control title string with the timeLimit given at construction.
 */
package com.telteno.ms.ui.toasts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;

public class FsmsToastTimeLimits extends FsmsToast
{
    private final int timeLimit;

    public FsmsToastTimeLimits(int timeLimit)
    {
        super(FsmsToastType.TOAST_TIME_LIMITS);
        this.timeLimit = timeLimit;
    }

    @Override
    protected final View createView(Context context, ViewGroup container)
    {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);

        final View view = layoutInflater.inflate(R.layout.notification_toast_time_limit, container, false);
        final TextView toast_message_view = (TextView)view.findViewById(R.id.toast_message);

        // The integer fills the string's format placeholder; a timeLimit of 30 puts 30 into the
        // text.
        String message  = context.getString(R.string.fsmsd_child_control_time_notification_title, timeLimit);

        toast_message_view.setText(message);

        return view;
    }
}

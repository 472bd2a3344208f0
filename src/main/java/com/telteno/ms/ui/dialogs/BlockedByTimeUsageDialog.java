/*
 * Tells the user that an app is blocked by time limits, embedded in the host layout because
 * showsDialog is off. The add-more-time button reports -1 and OK reports -2, both through
 * BaseDialog. In the activated branch the add-time button is hidden. When the current calendar is
 * within the AppControlDatabase limits, the title and message switch to the screen-timeout text,
 * which includes a time of day.
 */
package com.telteno.ms.ui.dialogs;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.telteno.ms.R;

import java.util.Calendar;

import app.scan.ActivationState;
import app.scan.AppControlDatabase;
import app.scan.CalendarUtils;
import app.scan.ProtectionManager;

public class BlockedByTimeUsageDialog extends BaseDialog implements View.OnClickListener {

    public BlockedByTimeUsageDialog() {
        setShowsDialog(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(1, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_time_blocked, container);
        v.findViewById(R.id.ok_button).setOnClickListener(this);
        final View addTime = v.findViewById(R.id.add_more_time_dialog_button_negative);

        ActivationState.loadState();
        final boolean activated = !"https://%1$s.safe.prd.gw.api.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty();

        if (activated) {
            addTime.setVisibility(View.GONE);
            AppControlDatabase ac = ProtectionManager.getInstance().getSyncManager();
            Calendar calendar = CalendarUtils.getCalendar(requireContext());
            if (ac.isWithinLimits(calendar)) {
                int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_UTC;
                // getDayIndex is treated as seconds, scaled to milliseconds and shown as a UTC
                // clock time. For example, 3600 gives 3 600 000 ms and is shown as 1:00, whatever
                // the device time zone.
                String localizedTime = android.text.format.DateUtils.formatDateTime(requireContext(), (ac.getDayIndex(calendar) * 1000), flags);
                TextView title = v.findViewById(R.id.title);
                title.setText(getString(R.string.blocked_by_screen_timeout));
                TextView message = v.findViewById(R.id.time_blocked_message);
                message.setText(getString(R.string.blocked_by_screen_timeout_message, localizedTime));
            }
        } else {
            // Only this branch gives the add-more-time button a click listener, so in the other
            // branch nothing can return -1.
            addTime.setOnClickListener(this);
        }

        return v;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.add_more_time_dialog_button_negative) {
            resultCode = -1;
            resultData = null;
            this.dismiss();
        } else if (view.getId() == R.id.ok_button) {
            resultCode = -2;
            resultData = null;
            this.dismiss();
        }
    }
}

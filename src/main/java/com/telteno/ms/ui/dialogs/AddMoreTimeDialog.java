/*
 * Lets the user pick 10 to 60 extra minutes and writes the new ad hoc allowance to the
 * AppControlDatabase obtained from ProtectionManager. OK computes and stores the allowance, then
 * reports -1. Cancel reports -2 without touching the database. Both results reach the listener
 * through BaseDialog.onDismiss.
 */
package com.telteno.ms.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import com.telteno.ms.R;

import app.scan.AppControlDatabase;
import app.scan.ProtectionManager;

public class AddMoreTimeDialog extends BaseDialog implements View.OnClickListener {
    private final String tag = "AddMoreTimeDialog";

    private NumberPicker durationPicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(1, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_time_add, container);
        final View ok = v.findViewById(R.id.ok_button);
        v.findViewById(R.id.title).setOnClickListener(this);
        ok.setOnClickListener(this);
        v.findViewById(R.id.cancel_button).setOnClickListener(this);

        durationPicker = v.findViewById(R.id.add_more_time_picker);

        // Offered durations in minutes: 10, 20, ... 60
        String[] pickerValues = new String[6];
        int val = 10;
        for (int i = 0; i < 6; i++) {
            pickerValues[i] = ((Integer)val).toString();
            val += 10;
        }

        durationPicker.setValue(0);
        // The picker runs over indices 0 to 5 and shows the string at each index, so the displayed
        // array must hold at least maxValue + 1 entries.
        durationPicker.setDisplayedValues(pickerValues);
        durationPicker.setMaxValue(pickerValues.length - 1);
        // Without wrapping, scrolling stops at 10 and at 60 instead of jumping from one to the
        // other.
        durationPicker.setWrapSelectorWheel(false);
        // Blocking descendant focus keeps the picker's inner edit field from taking focus, so
        // values are chosen by scrolling.
        durationPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        return v;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ok_button) {
            // The selected index is mapped back to its displayed string, which is then parsed:
            // index 0 gives "10", so 10 minutes, which becomes 600 000 ms below.
            int minutes = Integer.parseInt(durationPicker.getDisplayedValues()[durationPicker.getValue()]);

            AppControlDatabase usageTracker = ProtectionManager.getInstance().getSyncManager();
            int from = usageTracker.getPackageCount();
            int to = -usageTracker.getTimeLeft();
            // The granted ad hoc time, less the time left, plus the minutes picked: 30 minutes
            // gives 1 800 000 ms, so 30 minutes are left from now.
            int newTimeFrame = (minutes * 60 * 1000) + from + to;
            usageTracker.setAdHocTime(newTimeFrame);
            resultCode = -1;
            resultData = null;
            this.dismiss();
            return;
        } else if (view.getId() == R.id.cancel_button) {
            resultCode = -2;
            resultData = null;
            this.dismiss();
            return;
        } else if (view.getId() == R.id.title) {
        }
    }
}

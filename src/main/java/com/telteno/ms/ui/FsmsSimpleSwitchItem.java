/*
 * Settings row with a Switch at its end. Tapping anywhere on the row toggles the switch. All
 * changes of the switch, whether from a tap or from code, reach a single optional listener. That
 * listener gets the row itself, so one listener can serve several rows.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * A settings row with an on/off switch. Tapping the row flips the switch. Every change of the
 * switch, also one made with {@link #setChecked(boolean)}, is reported to the listener, so a
 * listener compares the new value with the stored one before acting.
 */
public class FsmsSimpleSwitchItem extends FsmsBasicSettingItem {

    /**
     * Receives the changes of the switch.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(FsmsSimpleSwitchItem item, boolean checked);
    }

    /**
     * The switch is the single holder of the checked state; isChecked and setChecked both go
     * through it.
     */
    private final Switch switchView;
    private OnCheckedChangeListener listener;

    public FsmsSimpleSwitchItem(Context context) {
        this(context, null);
    }

    public FsmsSimpleSwitchItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FsmsSimpleSwitchItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        switchView = new Switch(context);
        // Registered on the switch itself, so both user toggles and setChecked calls from code
        // arrive here.
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A change made before a listener is set, or after it has been cleared, is
                // dropped.
                if (listener != null) {
                    listener.onCheckedChanged(FsmsSimpleSwitchItem.this, isChecked);
                }
            }
        });
        addEndView(switchView);
        // The click listener of the whole row, so the switch flips whether the title or the switch
        // is tapped.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle sets the opposite value, which runs the switch's own listener above.
                switchView.toggle();
            }
        });
    }

    /**
     * Sets the listener of the switch; null removes it.
     */
    public void setOnCheckedChangedListener(OnCheckedChangeListener listener) {
        // Replaces any earlier listener; only one is kept.
        this.listener = listener;
    }

    public boolean isChecked() {
        return switchView.isChecked();
    }

    public void setChecked(boolean checked) {
        // CompoundButton reports a change only when the value differs, so setting the current
        // value does not reach the listener.
        switchView.setChecked(checked);
    }
}

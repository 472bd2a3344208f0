/*
 * Settings row with a check box that only displays state. The row takes the clicks, and the screen
 * writes the result back through setChecked. setEnabled also records the state in a public field
 * that click handlers can read.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A settings row with a check mark that shows whether the setting is on. Tapping the row does not
 * change the mark: the click listener changes the setting and the screen then shows the stored
 * value with {@link #setChecked(boolean)}.
 */
public class FsmsSettingItem extends FsmsBasicSettingItem {

    /** False while the row is disabled; read before acting on a click. */
    public boolean enabled = true;

    private final CheckBox checkBox;

    public FsmsSettingItem(Context context) {
        this(context, null);
    }

    public FsmsSettingItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FsmsSettingItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The check box is created after the super constructor, so addEndView places it after the
        // title.
        checkBox = new CheckBox(context);
        // The mark only shows the state; taps go to the row.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        addEndView(checkBox);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setChecked(boolean checked) {
        // Changes only the display; no listener is attached to the check box here.
        checkBox.setChecked(checked);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The field is updated together with the view state, so the two always agree after any
        // setEnabled call.
        this.enabled = enabled;
        super.setEnabled(enabled);
    }
}

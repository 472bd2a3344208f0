/*
 * A Button whose public enabled field records whether its setting can be changed, while the view
 * itself stays enabled and clickable. setEditable keeps that field and the faded look in step.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that can be shown as not editable. It stays clickable, so that a tap on it can
 * explain why the setting behind it cannot be changed (see UiHelper.toastIfDisabled).
 */
public class FsmsButton extends Button {

    /** False while the setting behind the button cannot be changed. */
    public boolean enabled = true;

    public FsmsButton(Context context) {
        super(context);
    }

    public FsmsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FsmsButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Marks the setting as changeable or not; a button that is not editable is drawn faded.
     */
    public void setEditable(boolean editable) {
        // Only the field changes, not View.isEnabled, so clicks still reach the listener and it
        // must check this field itself.
        enabled = editable;
        // Alpha 0.5 marks the not-editable state; 1 restores full opacity.
        setAlpha(editable ? 1f : 0.5f);
    }
}

/*
 * Base row for the settings screens, built in code: a horizontal line with a weighted title taken
 * from android:text. Subclasses append their control with addEndView after the super constructor
 * has run, so the title always comes first and the control sits at the end. setEnabled passes the
 * state down to every child, which includes the control a subclass added.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: a title, taken from android:text, followed by an optional control that a
 * subclass adds at the end. Disabling the row disables its children too, so they are drawn
 * dimmed.
 */
public class FsmsBasicSettingItem extends LinearLayout {

    public final TextView titleView;

    public FsmsBasicSettingItem(Context context) {
        this(context, null);
    }

    public FsmsBasicSettingItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FsmsBasicSettingItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 48dp gives a touch target of 96px on a density-2.0 screen.
        setMinimumHeight(dpToPx(48));

        // Only android:text is read, with defStyleAttr as the default style, so a theme style can
        // also supply the title.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text}, defStyleAttr, 0);
        final CharSequence title = a.getText(0);
        // A TypedArray must be recycled once it has been read, and the title has been copied out
        // before this.
        a.recycle();

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setText(title);
        // Width 0 with weight 1 lets the title fill whatever width the end control leaves, which
        // pushes that control to the right edge.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        if (getBackground() == null) {
            // The platform's pressed highlight, unless the layout gave the row a background.
            final TypedValue value = new TypedValue();
            if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)
                    && value.resourceId != 0) {
                setBackgroundResource(value.resourceId);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Children include the title and any end view, so both are drawn with the row's enabled
        // state.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * Puts the control of a subclass at the end of the row.
     */
    final void addEndView(View view) {
        // A wrap-size control keeps a fixed 8dp gap from the title.
        final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = dpToPx(8);
        addView(view, params);
    }

    final int dpToPx(int dp) {
        // Converts density-independent pixels and rounds to the nearest pixel; for example, 8dp at
        // density 1.5 is 12.0, giving 12px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }
}

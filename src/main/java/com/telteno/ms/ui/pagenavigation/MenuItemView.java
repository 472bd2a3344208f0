/*
 * A menu row with a title, an optional icon and a status mark, colored by press and selection and
 * faded when dimmed. The constructor reads the icon, title and checkable flag from styled
 * attributes, inflates the row, and fixes three text colors. onDraw picks one of those colors on
 * each draw and applies the dimmed alpha to every visible part.
 */
package com.telteno.ms.ui.pagenavigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.telteno_pc.R;
import com.telteno.ms.ui.UiHelper;

public class MenuItemView extends LinearLayout {
    private final TextView titleView;
    /**
     * Read from styled attribute index 1, default false, and exposed to the package.
     */
    final boolean checkable;
    private final ImageView statusView;
    private final ImageView iconView;

    private final int normalTextColor;
    private final int pressedTextColor;
    private final int selectedTextColor;

    private boolean dimmed;

    public MenuItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 2130903243);
    }

    public MenuItemView(Context context) {
        this(context, null);
    }

    public MenuItemView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        int iconResId;
        String title;

        // This also runs with a null set, as from the one-argument constructor. Every attribute
        // then takes its default, so the row has no icon and a null title.
        final TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.attrsQuad, 0, 0);
        iconResId = a.getResourceId(0, -1);
        title = a.getString(3);
        checkable = a.getBoolean(1, false);
        a.recycle();

        inflate(context, 2131427447, this);
        titleView = findViewById(R.id.title);

        // Without an icon, the holder is removed from layout and iconView stays null, which onDraw
        // checks. The normal color then comes from UiHelper.withAlpha instead of the plain value.
        if (iconResId == -1) {
            findViewById(R.id.icon_holder).setVisibility(View.GONE);
            getResources();
            normalTextColor = UiHelper.withAlpha(-1);
            iconView = null;
        } else {
            iconView = findViewById(R.id.icon);
            iconView.setImageResource(iconResId);
            getResources();
            normalTextColor = -1;
        }

        getResources();
        pressedTextColor = -4144960;
        getResources();
        selectedTextColor = -10526622;

        titleView.setText(title);

        statusView = findViewById(R.id.status);

        int[] statePressed = new int[] { android.R.attr.state_pressed };
        StateListDrawable pressed = new StateListDrawable();
        pressed.addState(statePressed, getResources().getDrawable(android.R.color.transparent));
        setBackground(pressed);
    }

    public void setStatus(boolean on) {
        // INVISIBLE keeps the mark's space, so toggling the status does not shift the title.
        this.statusView.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pressed wins over selected, and selected wins over normal.
        if (isPressed()) {
            titleView.setTextColor(pressedTextColor);
        } else if (isSelected()) {
            titleView.setTextColor(selectedTextColor);
        } else {
            titleView.setTextColor(normalTextColor);
        }

        // Dimmed parts draw at 40% opacity; the alpha is set on every draw, pressed or not.
        final float alpha = (dimmed) ? 0.4f : 1f;
        titleView.setAlpha(alpha);
        if (iconView != null) {
            iconView.setAlpha(alpha);
        }
        statusView.setAlpha(alpha);
        super.onDraw(canvas);
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
        requestLayout();
    }
}

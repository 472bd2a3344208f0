/*
 * Vertical pair of text views, a small title over a medium value. The title comes from
 * android:text when the layout is inflated and can be replaced later; the value is set only
 * through setDescription.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of a details view: a title (android:text in the layout, or setTitle) above its value.
 */
public class FsmsDetailItem extends LinearLayout {
    private final TextView title;
    private final TextView description;

    /**
     * Only the two-argument constructor exists, so the view is meant to be created by layout
     * inflation or with explicit attributes.
     */
    public FsmsDetailItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        title = new TextView(context);
        description = new TextView(context);
        title.setTextAppearance(android.R.style.TextAppearance_Small);
        description.setTextAppearance(android.R.style.TextAppearance_Medium);
        addView(title);
        addView(description);
        // No default style is passed, so only android:text written in the layout itself, or in an
        // explicit style, becomes the title.
        TypedArray values = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        title.setText(values.getText(0));
        values.recycle();
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setDescription(String text) {
        description.setText(text);
    }
}

/*
 * A grid tile with an image, a text label and a warning mark, whose look follows its pressed and
 * dimmed state. The three-argument constructor reads the image and text from XML attributes when
 * given, inflates the tile layout, and builds a pressed background and two color filters. onDraw
 * then picks the pressed or normal filter and text color on each draw, and fades a dimmed tile.
 */
package com.telteno.ms.ui.pagenavigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.telteno_pc.R;

public class GridItemView extends LinearLayout {
    private TextView textView;
    private String   text;
    private int      imageResId;
    private ImageView imageView;

    private boolean dimmed;

    private int pressedTextColor;
    /**
     * A LightingColorFilter with a zero multiplier uses only its addend, so every pixel takes that
     * color while the image's alpha is kept. The image becomes a flat silhouette.
     */
    private ColorFilter pressedFilter;
    private int normalTextColor;
    private ColorFilter normalFilter;

    public GridItemView(Context context) {
        this(context, null);
    }

    public GridItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 2130903192);
    }

    public GridItemView(Context context, AttributeSet attrsSet, int defStyle) {
        super(context, attrsSet, defStyle);

        // Attributes come only from XML; a tile built in code gets its image and text through the
        // setters.
        if (attrsSet != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrsSet, R.styleable.attrsSet, defStyle, 2131820939);
            imageResId = a.getResourceId(0, -1);
            text = a.getString(2);
            a.recycle();
        }

        inflate(getContext(), 2131427434, this);

        imageView = findViewById(R.id.image_view);
        textView  = findViewById(R.id.item_text);

        if (imageResId != -1) {
            setItemImage(imageResId);
        }
        setText(text);
        int[] statePressed = new int[] { android.R.attr.state_pressed };
        StateListDrawable pressed = new StateListDrawable();
        // Only a pressed state is added, so the background is transparent while pressed and empty
        // otherwise.
        pressed.addState(statePressed, getResources().getDrawable(android.R.color.transparent));
        setBackground(pressed);

        getResources();
        pressedTextColor = -4144960;
        pressedFilter = new LightingColorFilter(0x00000000, pressedTextColor);

        getResources();
        normalTextColor = -16777216;
        getResources();
        normalFilter = new LightingColorFilter(0x00000000, -10526622);
    }

    public void setItemImage(int resId) {
        imageView.setImageResource(resId);
    }

    public void setText(int resId) {
        textView.setText(resId);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setExclamationVisibility(int visibility) {
        ImageView exclamationView = findViewById(R.id.exclamationmark);
        exclamationView.setVisibility(visibility);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pressed takes priority over dimmed. The pressed colors are applied, and the alpha from
        // the last unpressed draw is left as it is.
        if (isPressed()) {

            imageView.setColorFilter(pressedFilter);
            textView.setTextColor(pressedTextColor);
        } else {
            imageView.setColorFilter(normalFilter);
            // A dimmed tile draws its image and text at 40% opacity.
            final float alpha = (dimmed) ? 0.4f : 1f;
            imageView.setAlpha(alpha);


                textView.setTextColor(normalTextColor);

            textView.setAlpha(alpha);
        }

        super.onDraw(canvas);
    }

    /**
     * This does not invalidate, so the new value shows at the next draw.
     */
    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }
}

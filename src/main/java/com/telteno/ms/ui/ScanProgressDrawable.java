/*
 * Draws a horizontal progress bar from the standard Drawable level, 0 to 10000. A dark bar covers
 * the filled fraction, a light bar covers the rest, and a two-pixel gap separates them.
 */
package com.telteno.ms.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ScanProgressDrawable extends Drawable {
    private final Resources resources;

    private final Paint paint = new Paint();

    public ScanProgressDrawable(final Resources resources) {
        this.resources = resources;
    }

    @Override
    protected boolean onLevelChange(final int level) {
        // Any level change forces a redraw and reports that the appearance changed.
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(final Canvas canvas) {
        int level = getLevel();
        Rect b = getBounds();
        float width = b.width();
        paint.setColor(0xff5f6062);
        // The fill edge is level × width / 10000 in float math. For a width of 200 at level 5000
        // the dark part ends at left+99 and the light part starts at left+101.
        canvas.drawRect(b.left, b.top, b.left + (level * width) / 10000 - 1, b.bottom, paint);

        paint.setColor(0xffbfbfbf);
        canvas.drawRect(b.left + (level * width) / 10000 + 1, b.top, b.right, b.bottom, paint);
    }

    /**
     * Alpha and colour filters are ignored; both paints use fixed opaque colours.
     */
    @Override
    public void setAlpha(final int alpha) {
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

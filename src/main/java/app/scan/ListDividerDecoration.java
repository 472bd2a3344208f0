/*
 * getItemOffsets reserves the drawable's intrinsic height below each item, and onDraw paints the
 * drawable into that reserved strip, measured up from the bottom of each child's decorated bounds.
 * Both read the public drawable field, so setting it to null removes both the space and the
 * drawing.
 */
package app.scan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a divider below every item of a vertical RecyclerView. The divider starts as the theme's
 * list divider; a caller may set another drawable before the list is laid out.
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {
    public Drawable drawable;

    private final Rect bounds = new Rect();

    public ListDividerDecoration(Context context) {
        // Reads the list divider of the context's theme. The TypedArray is recycled once the
        // drawable has been taken.
        final TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        drawable = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Without a layout manager the children have no decorated bounds to measure, so nothing is
        // drawn.
        if (drawable == null || parent.getLayoutManager() == null) {
            return;
        }
        canvas.save();
        final int left;
        final int right;
        // When the list clips to padding, the divider spans only the padded width and is clipped
        // so it cannot draw over the padding while scrolling. save and restore undo the clip
        // afterwards.
        if (parent.getClipToPadding()) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            canvas.clipRect(left, parent.getPaddingTop(), right,
                    parent.getHeight() - parent.getPaddingBottom());
        } else {
            left = 0;
            right = parent.getWidth();
        }
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            parent.getDecoratedBoundsWithMargins(child, bounds);
            // The translation keeps the divider attached to an item that is being animated.
            final int bottom = bounds.bottom + Math.round(child.getTranslationY());
            // The divider fills the bottom strip that getItemOffsets added. With a 2 px divider
            // and a decorated bottom at 100, it spans 98 to 100.
            final int top = bottom - drawable.getIntrinsicHeight();
            drawable.setBounds(left, top, right, bottom);
            drawable.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (drawable == null) {
            outRect.set(0, 0, 0, 0);
        } else {
            outRect.set(0, 0, 0, drawable.getIntrinsicHeight());
        }
    }
}

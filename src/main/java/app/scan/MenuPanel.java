/*
 * Base of a radial menu's side panel. The owner sets children, and selection changes arrive
 * through onSelectionChanged. Subclasses use the itemWidth and itemHeight from measureChildren
 * when they lay out and draw the children. The offset and length fields are left for subclasses to
 * fill in layoutChildren.
 */
package app.scan;

import android.graphics.Canvas;
import android.view.View;

import java.util.List;

/**
 * A panel a radial menu shows beside its chosen item: it holds and measures the panel's child
 * views and knows which of them is selected. Subclasses place the children, draw them, and map a
 * position on the panel to a child.
 */
public abstract class MenuPanel {
    /** The panel's child views in order, or null while the owner has set none. */
    public List<View> children;
    /** Index into children of the selected child, or -1 while none is selected. */
    protected int selectedIndex = -1;
    /** The largest measured width and height among the children, from measureChildren(). */
    protected int itemWidth;
    protected int itemHeight;
    /** The panel's width, and its length along the direction its children run. */
    protected int panelWidth;
    protected int totalLength;
    /** The panel's left edge and top edge, in the menu's coordinates. */
    protected int startOffset;
    protected int crossOffset;

    public void onSelectionChanged(int selectedIndex) {
        // Stored as given, with no range check, so a reader must treat -1 and any index outside
        // children as no selection.
        this.selectedIndex = selectedIndex;
    }

    /**
     * Lays the panel out beside the menu item at (x, y), on the item's right when left is true.
     * Subclasses place the children; the base keeps no layout of its own.
     */
    public void layoutChildren(int x, int y, boolean left, float angle, int height) {
    }

    /** Measures every child at its own size and keeps the largest width and height. */
    protected void measureChildren() {
        // Reset first so that a null or empty children list leaves a size of 0 by 0 rather than
        // the last measurement.
        itemWidth = 0;
        itemHeight = 0;
        if (children == null) {
            return;
        }
        // UNSPECIFIED lets each child report the size it wants. Width and height are maxima taken
        // separately, so children of 40x10 and 20x30 give 40x30.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (View child : children) {
            child.measure(unspecified, unspecified);
            itemWidth = Math.max(itemWidth, child.getMeasuredWidth());
            itemHeight = Math.max(itemHeight, child.getMeasuredHeight());
        }
    }

    public abstract void draw(Canvas canvas);

    /** The index of the child at position along the panel; it may be out of range. */
    protected abstract int positionToIndex(int position);
}

/*
 * Panel that stacks its child views vertically beside an anchor point, draws the selected child
 * last so it overlaps the rest, and maps a position along the stack back to a child index. Layout
 * centers the stack on y and places it to the right of x when left is true, otherwise to its left;
 * each selection change is also forwarded to the optional listener.
 */
package app.scan;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.Iterator;

public final class StackedMenuPanel extends MenuPanel {
	public StackedMenuPanel(Context context) {
		this.itemSpacing = (int) context.getResources().getDimension(2131099841);
	}
	
	@Override
	public final void onSelectionChanged(int selectedIndex) {
		// Runs the base handling first, then passes the index to the listener if one is set.
		super.onSelectionChanged(selectedIndex);
		if (this.listener != null) {
			this.listener.onIndexSelected(selectedIndex);
		}
	}

	private final int itemSpacing;
	public interface SelectionCallback {
		void onIndexSelected(int index);
	}

	public SelectionCallback listener = null;

	@Override
	public final void layoutChildren(int x, int y, boolean left, float angle, int height) {
		super.layoutChildren(x, y, left, angle, height);
		this.measureChildren();
		this.panelWidth = this.itemWidth;
		// The stack spans the first item plus one spacing per further child; 4 children of height
		// 40 with spacing 30 give 40 + 3 * 30 = 130.
		this.totalLength = this.itemHeight + (this.children.size() - 1) * this.itemSpacing;
		// A 5 px gap keeps the stack off the anchor; at x = 100 with itemWidth 80 it starts at 105
		// when left, else at 15.
		this.startOffset = x + (left ? 5 : -5 - this.itemWidth);
		this.crossOffset = y - this.totalLength / 2;
		if (this.children != null) {
			int dx = this.startOffset;
			int step = 0;
			if (this.children.size() == 1) {
				step = 0;
			} else {
				// Evaluates to itemSpacing, (130 - 40) / 3 = 30 in the example; a single child
				// takes no step and avoids dividing by zero.
				step = (this.totalLength - this.itemHeight) / (this.children.size() - 1);
			}

			int dy = this.crossOffset;

			View child;
			for (Iterator<View> iterator = this.children.iterator(); iterator.hasNext(); dy += step) {
				child = iterator.next();
				child.layout(dx, dy, dx + this.itemWidth, dy + this.itemHeight);
			}
		}

	}

	@Override
	public final void draw(Canvas canvas) {
		if (this.children != null && this.selectedIndex >= 0) {
			int count = this.children.size();

			int i;
			View child;
			// Children before the selected one are drawn first, then those after it from the end
			// inward, then the selected child on top.
			for (i = 0; i < this.selectedIndex; ++i) {
				child = this.children.get(i);
				int disposition = canvas.save();
				canvas.translate(child.getLeft(), child.getTop());
				child.draw(canvas);
				canvas.restoreToCount(disposition);
			}

			for (i = count - 1; i > this.selectedIndex; --i) {
				child = this.children.get(i);
				int disposition = canvas.save();
				canvas.translate(child.getLeft(), child.getTop());
				child.draw(canvas);
				canvas.restoreToCount(disposition);
			}

			child = this.children.get(this.selectedIndex);
			int disposition = canvas.save();
			canvas.translate(child.getLeft(), child.getTop());
			child.draw(canvas);
			canvas.restoreToCount(disposition);
		}

	}

	@Override
	protected final int positionToIndex(int position) {
		// Proportional mapping from crossOffset; with crossOffset 0, totalLength 130 and 4
		// children, position 65 gives 65 * 4 / 130 = 2.
		return (position - this.crossOffset) * this.children.size() / this.totalLength;
	}
}

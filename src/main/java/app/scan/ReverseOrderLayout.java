/*
 * LinearLayout that draws its children in reverse index order, so earlier children are painted
 * last and end up on top where they overlap.
 */
package app.scan;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ReverseOrderLayout extends LinearLayout {
	public ReverseOrderLayout(Context context) {
		super(context);
		setChildrenDrawingOrderEnabled(true);
	}

	public ReverseOrderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChildrenDrawingOrderEnabled(true);
	}

	public ReverseOrderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setChildrenDrawingOrderEnabled(true);
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int draw) {
		// With 3 children, draw passes 0, 1, 2 map to child indices 2, 1, 0.
		return childCount - draw - 1;
	}
}

/*
 * Holds one radial menu entry: its view, optional child items and decorator, plus the ring angles,
 * radii, animation offset and selection flag that RadialMenu writes during layout and touch
 * handling.
 */
package app.scan;

import android.view.View;

import java.util.List;

public final class MenuItem2 {
	public MenuItem2(View view) {
		this.view = view;
		this.spanCount = 1;
		this.enabled = true;
		this.animOffset = animOffset;
		float alpha = this.view != null ? this.view.getAlpha() : 1.0F;
		if (this.view != null) {
			this.view.setAlpha(alpha);
		}
	}

	float startAngle;
	float sweepAngle;
	int innerRadius;
	int outerRadius;
	public final View view;
	public List<MenuItem2> childItems;
	private int spanCount;
	public boolean enabled;
	public RadialMenu.Decorator decorator;
	float animOffset;
	boolean selected;
}

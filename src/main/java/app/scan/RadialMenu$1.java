package app.scan;

import android.animation.ValueAnimator;

import java.util.Iterator;

/**
 * Reverses the slide from animateSelection: offsets fall from the full distance to the target's
 * far edge back to 0.
 */
final class RadialMenu$1 implements ValueAnimator.AnimatorUpdateListener {
	private float targetOffset;
	private MenuItem2 item;
	private RadialMenu menu;

	RadialMenu$1(RadialMenu menu, MenuItem2 targetItem, float targetOffset) {
		this.menu = menu;
		this.item = targetItem;
		this.targetOffset = targetOffset;
	}

	@Override
	public final void onAnimationUpdate(ValueAnimator animation) {
		Iterator<MenuItem2> iterator = this.menu.visibleItems
				.iterator();

		while (iterator.hasNext()) {
			MenuItem2 item = iterator.next();
			if (item != this.item) {
				item.animOffset = (1.0F - animation.getAnimatedFraction())
						* (this.targetOffset - item.startAngle);
			}
		}

		this.menu.invalidate();
	}
}

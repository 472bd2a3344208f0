package app.scan;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import java.util.Iterator;

/**
 * Ends the collapse: resets offsets, restores top-level items and slides them back out, then
 * clears pending and selected state and the animating flag.
 */
final class RadialMenu$3 extends AnimatorListenerAdapter {
	final RadialMenu menu;
	
	RadialMenu$3(RadialMenu menu) {
		super();
		this.menu=menu;
	}

	@Override
	public final void onAnimationEnd(Animator animation) {
		Iterator<MenuItem2> iterator = menu.visibleItems.iterator();

		while (iterator.hasNext()) {
			MenuItem2 item = iterator.next();
			item.animOffset = 0.0F;
		}

		menu.visibleItems = menu.items;
		menu.decorator = null;
		{
			// Runs only when an item is still pending; otherwise animating stays true and later
			// moves are ignored.
			if (menu.visibleItems != null && menu.pendingItem != null) {
				final float offset = menu.pendingItem.startAngle + menu.pendingItem.sweepAngle;
				ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
				animator.addUpdateListener(new RadialMenu$1(menu, menu.pendingItem, offset));
				animator.setDuration(80L);
				animator.addListener(new AnimatorListenerAdapter() {
					@Override
					public final void onAnimationEnd(Animator animation) {
						for (Iterator<MenuItem2> iterator = menu.visibleItems.iterator(); iterator.hasNext(); iterator.next().animOffset = 0.0F);

						menu.animating = false;
						menu.pendingItem = null;
						menu.selectedItem = null;
					}
				});
				animator.start();
			}

		}
	}
}

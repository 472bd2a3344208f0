package app.scan;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Ends the expand: builds the submenu list, keeping the chosen item in its slot and filling every
 * other slot with its children in order.
 */
final class RadialMenu$4 extends AnimatorListenerAdapter {
	final RadialMenu menu;
	private MenuItem2 item;
	
	RadialMenu$4(RadialMenu menu, MenuItem2 item) {
		super();
		this.menu=menu;
		this.item=item;
	}

	@Override
	public final void onAnimationEnd(Animator animation) {
		Iterator<MenuItem2> iterator = menu.visibleItems.iterator();

		while (iterator.hasNext()) {
			MenuItem2 visible = iterator.next();
			visible.animOffset = 0.0F;
		}

		menu.visibleItems = new ArrayList<>(menu.items.size());
		int childItemIndex = 0;

		for (int i = 0; i < menu.items
				.size(); ++i) {
			// Needs at least items.size() - 1 children; fewer throws IndexOutOfBoundsException.
			if (menu.items.get(i) == item) {
				menu.visibleItems.add(item);
			} else {
				menu.visibleItems
						.add(item.childItems
								.get(childItemIndex++));
			}
		}

		// Relays out so the children take the sectors and view positions of the items they
		// replace.
		menu.layoutItems();
		{
			if (menu.visibleItems != null && item != null) {
				final float offset = item.startAngle + item.sweepAngle;
				ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
				animator.addUpdateListener(new RadialMenu$1(menu, item, offset));
				animator.setDuration(80L);
				
				animator.addListener(new AnimatorListenerAdapter() {
					@Override
					public final void onAnimationEnd(Animator animation) {
						for (Iterator<MenuItem2> iterator = menu.visibleItems.iterator(); iterator.hasNext(); iterator.next().animOffset = 0.0F);

						menu.animating = false;
					}
				});
				animator.start();
			}

		}
	}
}

/*
 * Edge-triggered radial menu: a touch down near the left or right edge opens a fan of items
 * centered on that point, dragging highlights the item under the finger, and lifting closes the
 * menu and clicks that item's view. Items are laid out in polar terms (angle from straight up,
 * radius from the center) and stored on each MenuItem2, which onDraw, findItemAt and the animators
 * all read. Hovering an item with child items slides the others toward it and then swaps them for
 * the children; dragging back into the inner circle slides back and restores the top-level items.
 * The animating, pendingItem and selectedItem fields track that two-step transition and gate touch
 * handling while it runs.
 */
package app.scan;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own update listener for the open animation started in setExpanded.
 */
public final class RadialMenu extends FrameLayout implements ValueAnimator.AnimatorUpdateListener {
	/**
	 * Told when the menu opens and closes; the boolean from onCloseRequested is not used here.
	 */
	public interface MenuController {
		void onOpenRequested();

		boolean onCloseRequested();
	}

	/**
	 * Overlay tied to a highlighted item: it is laid out beside the item's view, drawn above the
	 * whole menu and gets first say over move and up events.
	 */
	public interface Decorator {
		public interface Listener {
			void onChanged();
		}

		/**
		 * itemX and itemY anchor on the item's view, left is true when the menu opened from the
		 * left edge, angle comes from the item's arc and height is the menu's height.
		 */
		void layoutChildren(int itemX, int itemY, boolean left, float angle,
				int height);

		void draw(Canvas canvas);

		boolean onTouch(MotionEvent event);
	}

	/**
	 * Top-level items in insertion order; visibleItems points here except while child items are
	 * shown.
	 */
	List<MenuItem2> items;
	MenuItem2 selectedItem;
	/**
	 * True while a slide toward or away from child items runs; move events are ignored and up or
	 * cancel keep the selection while it is set.
	 */
	boolean animating;
	/**
	 * Item being expanded or whose child items are shown; non-null means visibleItems may hold the
	 * child list.
	 */
	MenuItem2 pendingItem;
	/**
	 * Items currently laid out, drawn and hit-tested: either items itself or the list built by
	 * ExpandEnd.
	 */
	List<MenuItem2> visibleItems;
	private MenuController controller;
	/**
	 * Only ring 1 is ever filled by addItem, so this ends up 0 or 1.
	 */
	private int ringCount;
	/**
	 * Indexed by ring number starting at 1; index 0 stays unused.
	 */
	private int[] ringItemCounts;
	private int itemSize;
	private int edgeInset;
	private int innerRadius;
	/**
	 * Subtracted from both radii in findItemAt, shifting the hit band inward.
	 */
	private int hitSlop;
	/**
	 * Menu center in view coordinates: x is 0 or the view width, y is the touch-down y.
	 */
	private Point center;
	private Paint shadowPaint;
	private Paint selectedPaint;
	private Paint outlinePaint;
	/**
	 * One wedge shape shared by every item, rebuilt for each ring in layoutItems; drawItem rotates
	 * (and on the left edge mirrors) the canvas to place it per item.
	 */
	private Path arcPath;
	private Drawable backgroundDrawable;
	private boolean open;
	private boolean useBackground;
	/**
	 * Decorator of the highlighted item when that item is enabled; cleared on open, on each
	 * highlight change and in clearSelection.
	 */
	Decorator decorator;

	public RadialMenu(Context context) {
		super(context);
		this.decorator = null;
		this.initialize(context);
	}

	public RadialMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.decorator = null;
		this.initialize(context);
	}

	public RadialMenu(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.decorator = null;
		this.initialize(context);
	}

	private void initialize(Context context) {
		this.items = new ArrayList<>();
		this.ringCount = 0;
		this.ringItemCounts = new int[5];
		Resources res = context.getResources();
		this.innerRadius = (int) res.getDimension(2131099839);
		this.itemSize = (int) res.getDimension(2131099838);
		this.edgeInset = (int) res.getDimension(2131099840);
		this.hitSlop = (int) res.getDimension(2131099844);
		this.open = false;

		// ViewGroups skip onDraw by default; clearing this flag lets the menu paint its wedges and
		// item views.
		this.setWillNotDraw(false);
		this.setDrawingCacheEnabled(false);

		this.center = new Point(0, 0);
		this.backgroundDrawable = res.getDrawable(2131165614);
		this.shadowPaint = new Paint();
		this.shadowPaint.setColor(-534079812);
		this.shadowPaint.setAntiAlias(true);
		this.selectedPaint = new Paint();
		this.selectedPaint.setColor(-520124416);
		this.selectedPaint.setAntiAlias(true);
		this.outlinePaint = new Paint();
		this.outlinePaint.setAntiAlias(true);
		this.outlinePaint.setColor(-266708109);
	}

	public void setController(MenuController controller) {
		this.controller = controller;
	}

	public void setUseBackground(boolean useBackground) {
		this.useBackground = useBackground;
	}

	/**
	 * Every item goes into ring 1, so the menu is a single ring whose wedges narrow as items are
	 * added.
	 */
	public void addItem(MenuItem2 item) {
		this.items.add(item);

		this.ringCount = Math.max(this.ringCount, 1);
		++this.ringItemCounts[1];
	}

	/**
	 * Opening resets selection, lays items out and animates them in; closing flags the menu closed,
	 * tells the controller and redraws.
	 */
	private void setExpanded(boolean value) {
		this.open = value;
		if (this.open) {
			// Reset leftover transition state so each gesture starts from the top-level items.
			this.animating = false;
			this.selectedItem = null;
			this.pendingItem = null;
			this.decorator = null;

			if (controller != null)
				controller.onOpenRequested();

			visibleItems = items;
			for (MenuItem2 item : visibleItems) {
				item.selected = false;
				if (item.view != null)
					item.view.setSelected(false);
			}

			// Must run after onTouchEvent has set center and before the animator starts, because
			// the open animation reads each item's startAngle.
			layoutItems();

			// Drives animOffset from -startAngle to 0 through onAnimationUpdate, so the wedges fan
			// out from straight up.
			ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
			animator.addUpdateListener(this);
			animator.setDuration(160L);
			animator.start();
		} else if (controller != null) {
			controller.onCloseRequested();
		}

		invalidate();
	}

	/**
	 * Computes each visible item's wedge (angles in radians, radii in pixels) and positions its
	 * view, with successive rings itemSize apart.
	 */
	final void layoutItems() {
		// The 2 px trims leave a gap between the wedges and the inner circle and between rings.
		int baseRadius = innerRadius + 2;
		int expandedRadius = innerRadius + itemSize - 2;
		for (int i = 0; i < ringCount; ++i) {
			int ring = i + 1;
			// the items of a ring share 157.5 degrees, starting 11.25 degrees from the top
			float arcWidth = 2.7488935F / this.ringItemCounts[ring];
			// With 4 items each wedge is 2.7489 / 4 ≈ 0.687 rad (about 39.4 degrees) and the first
			// center sits at 0.196 + 0.344 ≈ 0.540 rad.
			float centerAngle = 0.19634955F + arcWidth / 2.0f;
			// Path start angle is 270 minus the wedge width in degrees plus 1 degree of gap; 39.4
			// degrees gives about 231.6.
			this.arcPath = buildRingPath((float) (270.0D - arcWidth * 180.0D
					/ 3.141592653589793D) + 1.0f, expandedRadius, baseRadius,
					this.center);

			for (MenuItem2 item : this.visibleItems) {
				// Only ring 1 places items, and every visible item is treated as a member of it.
				if (1 == ring) {
					View view = item.view;
					if (view != null) {
						view.measure(view.getLayoutParams().width,
								view.getLayoutParams().height);
						int width = view.getMeasuredWidth();
						int height = view.getMeasuredHeight();
						// View centers sit two thirds of the way from inner to outer radius; radii
						// 100 and 160 give (60 << 1) / 3 + 100 = 140.
						int distance = (expandedRadius - baseRadius << 1) / 3
								+ baseRadius;
						// Angles run from straight up, so sin gives the horizontal and cos the
						// vertical offset from the center.
						int dx = (int) (distance * Math.sin(centerAngle));
						int dy = center.y - (int) (distance * Math.cos(centerAngle));
						dy -= height / 2;
						int dx2;
						// From the left edge the fan opens rightward; from the right edge the x
						// offset is mirrored leftward.
						if (center.x < edgeInset) {
							dx2 = center.x + dx - width / 2;
						} else {
							dx2 = center.x - dx - width / 2;
						}

						view.layout(dx2, dy, dx2 + width, dy + height);
					}

					// findItemAt and drawItem add the animated animOffset to this start angle.
					item.startAngle = centerAngle - arcWidth / 2.0f;
					item.sweepAngle = arcWidth;
					item.innerRadius = baseRadius;
					item.outerRadius = expandedRadius;
					centerAngle += arcWidth;
				}
			}

			baseRadius += itemSize;
			expandedRadius += itemSize;
		}
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		// Nothing is drawn while closed.
		if (this.open) {
			if (this.useBackground) {
				// The background's right edge sits on the center x, vertically centered on the
				// touch; on the left edge the horizontal flip about x = 0 brings it on screen.
				int width = this.backgroundDrawable.getIntrinsicWidth();
				int height = this.backgroundDrawable.getIntrinsicHeight();
				int dx = this.center.x - width;
				int dy = this.center.y - height / 2;
				this.backgroundDrawable.setBounds(dx, dy, dx + width, dy
						+ height);
				int save = canvas.save();
				if (this.center.x < this.edgeInset) {
					canvas.scale(-1.0F, 1.0F);
				}

				this.backgroundDrawable.draw(canvas);
				canvas.restoreToCount(save);
			}

			// The pending item beats the hovered one so the expanding item stays on top.
			MenuItem2 selected = this.selectedItem;
			if (this.pendingItem != null) {
				selected = this.pendingItem;
			}

			Iterator<MenuItem2> iterator = this.visibleItems.iterator();

			// Draws every visible item except the highlighted one, then that item, then the
			// decorator, so the highlight overlaps neighbours and the decorator sits above all.
			while (true) {
				MenuItem2 item;
				do {
					if (!iterator.hasNext()) {
						if (selected != null) {
							this.drawItem(canvas, selected);
						}

						if (this.decorator != null) {
							this.decorator.draw(canvas);
						}

						return;
					}

					item = iterator.next();
				} while (item == selected);

				this.drawItem(canvas, item);
			}
		}
	}

	private void drawItem(Canvas canvas, MenuItem2 item) {
		if (item.view != null) {
			// Highlighted items use selectedPaint; others use shadowPaint when they are top-level
			// and outlinePaint when they are child items not in items.
			Paint paint = item.selected ? this.selectedPaint
					: this.shadowPaint;
			if (!this.items.contains(item)) {
				paint = item.selected ? this.selectedPaint
						: this.outlinePaint;
			}

			int save = canvas.save();
			if (this.center.x < this.edgeInset) {
				canvas.scale(-1.0F, 1.0F);
			}

			// The 270 terms cancel, leaving a rotation of -degrees(startAngle + animOffset) about
			// the center.
			canvas.rotate(
					(float) (270.0D - 180.0D
							* (double) (item.startAngle + item.animOffset)
							/ 3.141592653589793D) - 270.0F, center.x, center.y);
			canvas.drawPath(this.arcPath, paint);
			canvas.restoreToCount(save);
			View view = item.view;
			float x = view.getX();
			float y = view.getY();
			int save2 = canvas.save();
			// Item views are painted directly onto this canvas, translated to the position set by
			// layoutItems.
			canvas.translate(x, y);
			view.draw(canvas);
			canvas.restoreToCount(save2);
		}
	}

	/**
	 * Builds a closed ring segment: an outer arc from 269 degrees to startAngle, then an inner arc
	 * back to 269. Android arc angles start at 3 o'clock and grow clockwise, so 269 is just left
	 * of straight up; startAngle 231.6 gives sweeps of -37.4 outside and +37.4 inside.
	 */
	private static Path buildRingPath(float startAngle, int outerRadius,
			int innerRadius, Point center) {
		RectF outerRect = new RectF(center.x - outerRadius, center.y
				- outerRadius, center.x + outerRadius, center.y + outerRadius);
		RectF innerRect = new RectF(center.x - innerRadius, center.y
				- innerRadius, center.x + innerRadius, center.y + innerRadius);
		Path path = new Path();
		path.arcTo(outerRect, (float) (359 - 90), startAngle - (float) (359 - 90),
				true);
		path.arcTo(innerRect, startAngle, (float) (359 - 90) - startAngle);
		path.close();
		return path;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		boolean retValue = false;
		float touchX = event.getX();
		float touchY = event.getY();
		// Codes 0, 1, 2 and 3 are MotionEvent's down, up, move and cancel.
		int action = event.getActionMasked();
		// Down opens the menu only within edgeInset of either side; elsewhere the event is not
		// consumed.
		if (action == 0) {
			if (touchX > (float) (this.getWidth() - this.edgeInset)
					|| touchX < (float) this.edgeInset) {
				this.center.y = (int) touchY;
				if ((int) touchX < this.edgeInset) {
					this.center.x = 0;
				} else {
					this.center.x = this.getWidth();
				}

				this.setExpanded(true);
				retValue = true;
			}
		} else if (1 == action) {
			// The decorator may consume the up; otherwise the item highlighted before closing gets
			// a click.
			if (this.open) {
				retValue = false;
				if (this.decorator != null) {
					retValue = this.decorator.onTouch(event);
				}

				// Captured before clearSelection nulls the field.
				MenuItem2 selected = this.selectedItem;
				if (!this.animating) {
					this.clearSelection();
				}

				this.setExpanded(false);
				// The click happens only when no transition runs or when the highlighted item is
				// the one being expanded.
				if (!retValue && selected != null && selected.view != null
						&& (selected == this.pendingItem || !this.animating)) {
					selected.view.performClick();
				}

				retValue = true;
			}
		} else if (3 == action) {
			// Cancel closes the menu without clicking anything.
			if (this.open) {
				this.setExpanded(false);
			}

			if (!this.animating) {
				this.clearSelection();
				this.invalidate();
			}
		} else if (2 == action && !this.animating) {
			// polar position of the touch: x is the angle from the top, y the distance from the center
			PointF point = new PointF();
			// The default angle of pi/2 covers dy == 0, a touch level with the center.
			point.x = 1.5707964F;
			float dx = this.center.x - touchX;
			// Negated on the left edge so the angle grows away from the screen edge on either
			// side.
			if (this.center.x < this.edgeInset) {
				dx = -dx;
			}

			float dy = this.center.y - touchY;
			point.y = (float) Math.sqrt(dx * dx + dy * dy);
			if (dy > 0.0F) {
				// Above the center asin gives 0 straight up to pi/2 level; below it pi minus asin
				// continues toward pi. dx 30 and dy 40 give distance 50 and angle asin(0.6) ≈
				// 0.644 rad.
				point.x = (float) Math.asin(dx / point.y);
			} else if (dy < 0.0F) {
				point.x = (float) (3.141592653589793D - Math.asin(dx / point.y));
			}

			// Beyond this radius, 50 px past the outermost ring, the drag counts as leaving the
			// menu.
			int absoluteInner = this.innerRadius + this.ringCount * this.itemSize
					+ 50;

			boolean handled = false;
			if (this.decorator != null) {
				handled = this.decorator.onTouch(event);
			}
			if (handled) {
				this.invalidate();
			} else {
				MenuItem2 nextItem = null;
				// Back in the inner circle an expansion is undone: the others slide toward
				// pendingItem and CollapseEnd restores the top-level items.
				if (point.y < this.innerRadius) {
					if (this.pendingItem != null) {
						this.animating = true;
						if (this.selectedItem != null) {
							this.selectedItem.selected = false;
							if (this.selectedItem.view != null)
								this.selectedItem.view
										.setSelected(this.selectedItem.selected);
						}

						this.animateSelection(this.pendingItem, new CollapseEnd(this));
					} else if (!this.animating) {
						this.clearSelection();
						this.invalidate();
					}
				} else if (point.y > absoluteInner) {
					this.clearSelection();
					this.setExpanded(false);
					event.setAction(0);
					if (this.getParent() != null) {
						((ViewGroup) this.getParent())
								.dispatchTouchEvent(event);
					}
				} else {
					nextItem = this.findItemAt(point);
					if (nextItem != null && this.selectedItem != nextItem) {
						if (this.selectedItem != null) {
							this.selectedItem.selected = false;
							if (this.selectedItem.view != null)
								this.selectedItem.view
										.setSelected(this.selectedItem.selected);
						}

						if (nextItem != null) {
							// Plays the standard click sound for the new highlight.
							this.playSoundEffect(0);
							nextItem.selected = true;
							if (nextItem.view != null)
								nextItem.view.setSelected(nextItem.selected);

							this.decorator = null;
							this.selectedItem = nextItem;
							// An item with children starts the expand transition: the others slide
							// toward it and ExpandEnd swaps in its children.
							if (this.selectedItem != this.pendingItem
									&& this.selectedItem.childItems != null) {
								MenuItem2 target = this.selectedItem;
								this.animating = true;
								animateSelection(target, new ExpandEnd(this, target));
								this.pendingItem = nextItem;
							}
						} else {
							this.selectedItem = null;
						}

						if (nextItem != null && nextItem.decorator != null
								&& nextItem.view != null) {
							// Anchor is the view's side away from the screen edge: its right edge
							// when opened from the left, its left edge otherwise.
							int x = nextItem.view.getLeft() + (this.center.x
									< this.edgeInset ? nextItem.view.getWidth()
									: 0);
							int y = nextItem.view.getTop();
							this.decorator = null;
							// A disabled item's decorator is not attached.
							if (nextItem.enabled) {
								this.decorator = nextItem.decorator;
							}

							Decorator decorator = this.decorator;
							// angle = (startAngle + animOffset + sweepAngle) / 2; 0.196 and 0.687
							// with no offset give about 0.442.
							float angle = nextItem.startAngle
									+ nextItem.animOffset + nextItem.sweepAngle;
							angle /= 2.0F;
							if (decorator != null) {
								decorator.layoutChildren(x, y,
										this.center.x < this.edgeInset, angle,
										this.getHeight());
							}
						}

						this.invalidate();
					}
				}
			}
		}

		return retValue;
	}

	/**
	 * Slides every visible item except target toward target's end angle over 80 ms, then runs
	 * listener; with null visibleItems or target nothing starts and listener is never called.
	 */
	private void animateSelection(final MenuItem2 target,
			Animator.AnimatorListener listener) {
		if (this.visibleItems != null && target != null) {
			final float offset = target.startAngle + target.sweepAngle;
			ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
			final RadialMenu menu = this;
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public final void onAnimationUpdate(
								ValueAnimator animation) {
							Iterator<MenuItem2> iterator = menu.visibleItems
									.iterator();

							while (iterator.hasNext()) {
								MenuItem2 item = iterator.next();
								if (item != target) {
									// At fraction 1 each wedge starts at target's end angle; with
									// target ending at 1.2, an item starting at 0.2 reaches
									// animOffset 1.0.
									item.animOffset = animation
											.getAnimatedFraction()
											* (offset - item.startAngle);
								}
							}

							menu.invalidate();
						}
					});
			animator.setDuration(80L);
			animator.addListener(listener);
			animator.start();
		}

	}

	/**
	 * Drops the highlight and decorator, and restores the top-level items only when a pendingItem
	 * was set.
	 */
	private void clearSelection() {
		if (this.selectedItem != null) {
			this.selectedItem.selected = false;
			if (this.selectedItem.view != null)
				this.selectedItem.view.setSelected(this.selectedItem.selected);
		}

		if (this.pendingItem != null) {
			this.pendingItem = null;
			this.visibleItems = this.items;
		}

		this.selectedItem = null;
		this.decorator = null;
	}

	/**
	 * Returns the first visible item whose hitSlop-shifted radial band and animated angle span
	 * strictly contain point (x is the angle, y the distance), or null.
	 */
	private MenuItem2 findItemAt(PointF point) {
		Iterator<MenuItem2> iterator = this.visibleItems.iterator();

		MenuItem2 item;
		do {
			if (!iterator.hasNext()) {
				return null;
			}

			item = iterator.next();
		} while (!(((float) item.innerRadius - (float) this.hitSlop) < point.y)
				|| !(((float) item.outerRadius - (float) this.hitSlop) > point.y)
				|| !((item.startAngle + item.animOffset) < point.x)
				|| !((item.startAngle + item.animOffset + item.sweepAngle) > point.x));

		return item;
	}

	@Override
	public final void onAnimationUpdate(ValueAnimator animation) {
		Iterator<MenuItem2> iterator = this.visibleItems.iterator();

		while (iterator.hasNext()) {
			MenuItem2 item = iterator.next();
			item.animOffset = -(1.0F - animation.getAnimatedFraction())
					* item.startAngle;
		}

		this.invalidate();
	}

	/**
	 * Reverse of the slide in animateSelection: items other than item start at targetOffset and
	 * return to their own angles as the fraction reaches 1.
	 */
	static final class SlideBack implements ValueAnimator.AnimatorUpdateListener {
		private float targetOffset;
		private MenuItem2 item;
		private RadialMenu menu;

		SlideBack(RadialMenu menu, MenuItem2 targetItem, float targetOffset) {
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

	/**
	 * Runs after the collapse slide: clears offsets, restores the top-level items, slides them out
	 * from pendingItem's end angle and then clears the transition state.
	 */
	static final class CollapseEnd extends AnimatorListenerAdapter {
		final RadialMenu menu;
	
		CollapseEnd(RadialMenu menu) {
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
				if (menu.visibleItems != null && menu.pendingItem != null) {
					final float offset = menu.pendingItem.startAngle + menu.pendingItem.sweepAngle;
					ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
					animator.addUpdateListener(new SlideBack(menu, menu.pendingItem, offset));
					animator.setDuration(80L);
					animator.addListener(new AnimatorListenerAdapter() {
						@Override
						public final void onAnimationEnd(Animator animation) {
							for (Iterator<MenuItem2> iterator = menu.visibleItems.iterator(); iterator.hasNext(); iterator.next().animOffset = 0.0F);

							// Only here can move events highlight again; pendingItem and
							// selectedItem are cleared so the next hover starts fresh.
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

	/**
	 * Runs after the expand slide: replaces each top-level item except item with item's children,
	 * lays them out and slides them out from item's end angle.
	 */
	static final class ExpandEnd extends AnimatorListenerAdapter {
		final RadialMenu menu;
		private MenuItem2 item;
	
		ExpandEnd(RadialMenu menu, MenuItem2 item) {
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

			// Keeps item in its own slot and fills the rest with childItems in order; with 4 items
			// and item at index 1, slots 0, 2 and 3 take children 0, 1 and 2, so childItems needs
			// at least items.size() - 1 entries.
			menu.visibleItems = new ArrayList<>(menu.items.size());
			int childItemIndex = 0;

			for (int i = 0; i < menu.items
					.size(); ++i) {
				if (menu.items.get(i) == item) {
					menu.visibleItems.add(item);
				} else {
					menu.visibleItems
							.add(item.childItems
									.get(childItemIndex++));
				}
			}

			// Gives the children wedges and view positions in the slots just assigned.
			menu.layoutItems();
			{
				if (menu.visibleItems != null && item != null) {
					final float offset = item.startAngle + item.sweepAngle;
					ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
					animator.addUpdateListener(new SlideBack(menu, item, offset));
					animator.setDuration(80L);
				
					animator.addListener(new AnimatorListenerAdapter() {
						@Override
						public final void onAnimationEnd(Animator animation) {
							for (Iterator<MenuItem2> iterator = menu.visibleItems.iterator(); iterator.hasNext(); iterator.next().animOffset = 0.0F);

							// pendingItem stays set, marking the children as shown until
							// CollapseEnd or clearSelection.
							menu.animating = false;
						}
					});
					animator.start();
				}

			}
		}
	}
}

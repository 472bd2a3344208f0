/*
 * A list cell with an icon, title and subtitle, inflated inside a HorizontalScrollView whose
 * scrolling stays off unless setInteractive(true) is called. While not interactive it ignores
 * touches and measures its child against the parent's width like a plain ViewGroup, so the content
 * cannot grow wider than the cell. Interactive mode restores the scroll view's own measuring and
 * touch handling. The setters keep the full strings in fields but display at most 80 characters.
 */
package app.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;

class ScrollCellView extends HorizontalScrollView {

	protected ImageView iconView;

	protected TextView titleView;

	protected TextView subtitleView;

	/**
	 * Full, untruncated title; the view may show less.
	 */
	String title;
	protected String subtitle;

	private boolean interactive = false;

	ScrollCellView(final Context context) {
		super(context);
		// The cell starts non-interactive before inflation, so it measures and rejects touches
		// that way from the start.
		setClickable(false);
		setInteractive(false);
		LayoutInflater.from(context).inflate(R.layout.scroll_cell_view,
				this);
		titleView = (TextView) findViewById(R.id.optionTitle);
		subtitleView = (TextView) findViewById(R.id.optionSubtitle);
		iconView = (ImageView) findViewById(R.id.icon);

		findViewById(2131231464).setVisibility(View.GONE);
	}

	final String getSubtitle() {
		return subtitle;
	}

	final void setIcon(final Bitmap bitmap) {
		// A null bitmap falls back to the launcher icon resource, so the icon slot is never left
		// empty by this call.
		if (bitmap != null)
			iconView.setImageBitmap(bitmap);
		else
			iconView.setImageResource(R.drawable.ic_launcher_35);
	}

	final void setIconDrawable(final Drawable logo) {
		// The drawable goes to the background, not the image, so it sits behind any bitmap set
		// through setIcon.
		iconView.setBackground(logo);
	}

	final void setTitle(final String title) {
		// A null title leaves both the field and the shown text unchanged.
		if (title != null) {
			this.title = title;
			String shortTitle = title;
			// Example: a 100-character title shows its first 80 characters while the field keeps
			// all 100.
			if (shortTitle.length() > 80)
				shortTitle = title.substring(0, 80);
			titleView.setText(shortTitle);
		}
	}

	final void setSubtitle(final String subtitle) {
		if (subtitle != null) {
			this.subtitle = subtitle;
			// The 80-character cut applies to the normalized text, while the field keeps the raw
			// subtitle.
			final String trimSubtitle = TextUtil.normalize(subtitle);
			String shortSubtitle = trimSubtitle;
			if (shortSubtitle.length() > 80)
				shortSubtitle = trimSubtitle.substring(0, 80);
			subtitleView.setText(shortSubtitle);
		}
	}

	final void setInteractive(final boolean interactive) {
		this.interactive = interactive;
		setFocusable(this.interactive);
		setFocusableInTouchMode(this.interactive);
		// When not interactive, ancestors are asked not to intercept touches; when interactive,
		// interception is allowed again.
		requestDisallowInterceptTouchEvent(!this.interactive);
		requestLayout();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// A non-interactive cell returns false without passing the event to the scroll view, so
		// the touch goes unconsumed.
		return this.interactive && super.onTouchEvent(event);
	}

	@Override
	protected void measureChild(final View child,
			final int parentWidthMeasureSpec, final int parentHeightMeasureSpec) {
		if (this.interactive)
			super.measureChild(child, parentWidthMeasureSpec,
					parentHeightMeasureSpec);
		else {
			final ViewGroup.LayoutParams lp = child.getLayoutParams();
			// The width spec comes from the parent minus padding and lp.width, unlike the scroll
			// view's own measuring, which leaves the width unbounded.
			child.measure(getChildMeasureSpec(parentWidthMeasureSpec,
					getPaddingLeft() + getPaddingRight(), lp.width),
					getChildMeasureSpec(parentHeightMeasureSpec,
							getPaddingTop() + getPaddingBottom(), lp.height));
		}
	}

	@Override
	protected void measureChildWithMargins(final View child,
			final int parentWidthMeasureSpec, final int widthUsed,
			final int parentHeightMeasureSpec, final int heightUsed) {
		if (this.interactive)
			super.measureChildWithMargins(child, parentWidthMeasureSpec,
					widthUsed, parentHeightMeasureSpec, heightUsed);
		else {
			// The child's layout params must be MarginLayoutParams or this cast fails; margins and
			// widthUsed are subtracted the same way as padding.
			final MarginLayoutParams lp = (MarginLayoutParams) child
					.getLayoutParams();
			final int horizontalMargins = getPaddingLeft() + getPaddingRight()
					+ lp.leftMargin + lp.rightMargin;
			final int verticalMargins = getPaddingTop() + getPaddingBottom()
					+ lp.topMargin + lp.bottomMargin;
			child.measure(getChildMeasureSpec(parentWidthMeasureSpec,
					horizontalMargins + widthUsed, lp.width),
					getChildMeasureSpec(parentHeightMeasureSpec, verticalMargins
							+ heightUsed, lp.height));
		}
	}

}

/*
 * Base adapter for the privacy-rating lists that starts without a cursor and provides a helper
 * turning a numeric rating into a tinted badge.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;

public abstract class ApplicationPrivacyListAdapter extends SimpleCursorTreeAdapter {

	protected final Context context;

	public ApplicationPrivacyListAdapter(
			Context context, String[] groupFrom, int[] groupTo,
			String[] childFrom, int[] childTo, int collapsedGroupLayout, int expandedGroupLayout) {
		// The group cursor starts as null and is supplied later; collapsedGroupLayout serves both
		// group states, and expandedGroupLayout is used for child and last-child rows.
		super(context, null, collapsedGroupLayout, collapsedGroupLayout, groupFrom, groupTo, expandedGroupLayout, 
				expandedGroupLayout, childFrom, childTo);
		this.context = context;
	}

	public static void applyRatingBadge(ImageView ratingView, int rating) {
		switch (rating) {
			case 1:
				ratingView.setBackgroundResource(2131165536);
				// mutate() gives this view its own drawable state, so the tint does not spread to
				// other users of the same resource.
				ratingView.getBackground().mutate().setColorFilter(0xffffab00, PorterDuff.Mode.MULTIPLY);
				break;
			case 2:
				ratingView.setBackgroundResource(2131165537);
				ratingView.getBackground().mutate().setColorFilter(0xfffc7b09, PorterDuff.Mode.MULTIPLY);
				break;
			case 3:
				ratingView.setBackgroundResource(2131165538);
				ratingView.getBackground().mutate().setColorFilter(0xfffb3636, PorterDuff.Mode.MULTIPLY);
				break;
			// Any rating other than 1 to 3 hides the badge, and the early return keeps it hidden.
			default:
				ratingView.setVisibility(View.GONE);
				return;
		}
		ratingView.setVisibility(View.VISIBLE);
	}
}

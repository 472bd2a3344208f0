/*
 * Picks one pixel text size per title style and applies it to title TextViews. The size comes from
 * the longest single word in a fixed set of string resources: the view's current size is lowered
 * in 1 px steps until that word, measured in bold, fits the view's width minus a density-based
 * margin. Results stay in a static cache shared by every caller until clearCache runs. If the view
 * has no measured width yet, the work is deferred to the next layout pass.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.EnumMap;

class FeatureViewTitleTextSizeSetter {
	
	/**
	 * Floor for fitting, in density-independent units; it is scaled to pixels by ydpi/160, so 16
	 * becomes 32 px at a ydpi of 320.
	 */
	private static int baseTextSize = 16;
	private static int tolerance;
	private static int scaledTextSize;
	
	private static EnumMap<TitleStyle, Float> cachedSizes = new EnumMap<TitleStyle, Float>(TitleStyle.class);
	
	private static final int[] statusStringIds = { 
											2131755324,
											2131755090,
											2131755331,
											2131755329,
											2131755775
										};
	private static final int[] featureStringIds = {
											2131755707,
											2131755191,
											2131755763
										};
	
	enum TitleStyle { STATUS, FEATURE, MORE_MENU }
	
	public static void clearCache() {
		cachedSizes.clear();
	}

	public static void fitStatusTitle(TextView textView) {
		applyTextSize(TitleStyle.STATUS, textView);
	}
	
	public static void fitFeatureTitle(TextView textView) {
		applyTextSize(TitleStyle.FEATURE, textView);
	}
	
	private static void applyTextSize(final TitleStyle style, final TextView textView) {
		// A missing entry and a stored zero both count as not cached, so the style is computed
		// again.
		if (cachedSizes.get(style) != null && cachedSizes.get(style) != 0) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, cachedSizes.get(style));
		} else {
			// The margin always uses 16 and the floor uses baseTextSize; both are recomputed on
			// each cache miss, and fitTextSize reads them from the static fields.
			tolerance = Math.round((textView.getContext().getResources().getDisplayMetrics().ydpi / 160 * 16));
			scaledTextSize = Math.round((textView.getContext().getResources().getDisplayMetrics().ydpi / 160 * baseTextSize));
			
			final String customizationString;
			// Only MORE_MENU measures against the feature strings; every other style, FEATURE
			// included, uses the status strings.
			if (TitleStyle.MORE_MENU == style) {
				customizationString = findLongestText(textView.getContext(), featureStringIds);
			} else {
				customizationString = findLongestText(textView.getContext(), statusStringIds);
			}
			if (textView.getMeasuredWidth() != 0) {
				float size = fitTextSize(textView.getTextSize(), textView.getMeasuredWidth(),
						customizationString, textView.getTypeface());
				cachedSizes.put(style, size);
				
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			} else {
				// Not measured yet: fit the size once the layout pass has run
				textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {				
					@Override
					public final void onGlobalLayout() {
						// The listener removes itself first so it fits and caches the size once,
						// not on every later layout.
						textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						
						float size = fitTextSize(textView.getTextSize(), textView.getMeasuredWidth(),
								customizationString, textView.getTypeface());
						cachedSizes.put(style, size);
						
						textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
					}
				});
			}
		}
	}

	private static float fitTextSize(float textSize, float viewWidth,
		String text, Typeface typeface) {
		Paint paint = new Paint();
		paint.setTextSize(textSize);
        paint.setTypeface(Typeface.create(typeface, Typeface.BOLD));
        float textWidth = paint.measureText(text);
        
        // Example: start 48 px, floor 32 px, width 400 px, margin 32 px; the size drops by 1 until
        // the word measures under 368 px or the size reaches 32. A start at or below the floor is
        // returned unchanged.
        while (textSize > scaledTextSize && textWidth >= (viewWidth - tolerance) ) {
        	textSize -= 1;
        	paint.setTextSize(textSize);
            textWidth = paint.measureText(text);
        }

        return textSize;
	}
	
	private static String findLongestText(Context context, int[] stringIds) {
		String longest = "";
		
		for (int id : stringIds) {
			// Splits on single spaces only; the strict comparison keeps the first word on ties,
			// and an empty id array returns an empty string.
			for (String word : context.getString(id).split(" ")) {
				longest = word.length() > longest.length() ? word : longest;
			}
		}
		
		return longest;
	}
}

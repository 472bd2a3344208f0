/*
 * Appends a small inline arrow image to a TextView's text and makes that image tappable through
 * the given span.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.telteno.ms.R;

class TextViewUtilities
{
	static void appendClickableSpan(final Context context, final TextView textView, final ClickableSpan span)
	{
		final String message = textView.getText().toString().trim();
		final SpannableString text = new SpannableString(message.concat("   "));	// Add spaces to make room for image.
		final ImageSpan arrowSpan = new ImageSpan(context, R.drawable.btn_default_normal_holo_dark, ImageSpan.ALIGN_BASELINE);
		// Example: "Hi" becomes "Hi   " with length 5, so both spans cover index 3 to 4, the
		// middle of the three spaces.
		text.setSpan(arrowSpan, text.length() - 2, text.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(span, text.length() - 2, text.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Without LinkMovementMethod, taps would not reach the ClickableSpan.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(text);		
	}
}

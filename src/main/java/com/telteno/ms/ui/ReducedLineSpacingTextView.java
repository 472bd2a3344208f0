/*
 * A TextView that shrinks its text size until the measured text fits the available width, and adds
 * back the font spacing that the line height leaves out. onMeasure, onTextChanged and
 * onSizeChanged each test for overflow with doesTextOverflow and, when needed, binary-search a
 * pixel size in shrinkTextToFit using a scratch Paint. getDisplayText decides what gets measured:
 * the whole text in single-line mode, otherwise the longest space-separated word. That string is
 * cached until the text changes. Separately, onPreDraw steps the size down by 3 px per pass while
 * the laid-out text is taller than the view.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class ReducedLineSpacingTextView extends TextView {

    private final String logTag = "ReducedLineSpacingTextView";
    private final float spacingMultiplier = 1.5f;
    private final String fontPath = "fonts/fsecuresans-bold-webfont.ttf";

    /**
     * Scratch paint for trial sizes, so searching never changes the view's own paint until a final
     * size is chosen.
     */
    private Paint paint;
    /**
     * Cached result of getDisplayText; onTextChanged clears it so the next measurement uses the
     * new text.
     */
    private String cachedText;
    private boolean singleLine;

    static class CustomTypefaceSpan extends TypefaceSpan {

        private Typeface typeface;

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setTypeface(typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
        }

        /**
         * No family name is passed; the typeface field is applied directly in both update methods
         * instead.
         */
        protected CustomTypefaceSpan() {
            super((String) null);
        }
    }

    public ReducedLineSpacingTextView(Context context) {
        super(context);
        paint = new Paint();
    }

    public ReducedLineSpacingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
    }

    public ReducedLineSpacingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        // Records the flag that getDisplayText uses to measure the whole text instead of its
        // longest word.
        this.singleLine = singleLine;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        getMeasuredWidth();
        getMeasuredHeight();
        int newMeasuredWidth;
        newMeasuredWidth = getMeasuredWidth();

        // Checked after super.onMeasure so that the measured width is current.
        if (doesTextOverflow(newMeasuredWidth)) {
            shrinkTextToFit(newMeasuredWidth);
        }

        // Adding the font spacing that the line height leaves out
        int spacingHeight = (int) (getPaint().getFontMetricsInt(null) - getLineHeight());
        if (spacingHeight > 0) {
            int newMeasuredHeight = spacingHeight + getMeasuredHeight();
            setMeasuredDimension(getMeasuredWidth(), newMeasuredHeight);
        }
    }

    private void shrinkTextToFit(int measuredWidth) {
        final float sampleGap = 1.5f;

        String text = getDisplayText();

        // Padding is subtracted so the text is compared only with its content area.
        int maxDisplayWidth = measuredWidth - getPaddingLeft() - getPaddingRight();

        // Starts from the view's current paint so that typeface and other settings match what is
        // drawn.
        paint.set(getPaint());

        float minBoundary = 2.0f;
        // Upper boundary derived from the current text size.
        float maxBoundary = 2.0f * paint.getTextSize() - 2.0f;
        float middle = 0.0f;

        // Each pass halves the window until it is at most 1.5 px wide; the 36 px window from 2 to
        // 38 takes five passes.
        while (maxBoundary - minBoundary > sampleGap) {

            // Calculating current middle position between boundaries
            middle = (minBoundary + maxBoundary) / 2.0f;

            // Sampling using this text size
            paint.setTextSize(middle);
            float textLength = paint.measureText(text);

            // Text is already bigger than the space we have
            if (textLength >= maxDisplayWidth) {
                // Too wide at this size, so the answer lies below middle.
                maxBoundary = middle;
                continue;
            }

            // Text is smaller than the space we have?
            // The new min boundary is the middle then.
            minBoundary = middle;
        }

        // Forcing this text size which is safe. It can be too small, but
        // the text fits inside.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, minBoundary);
    }

    private boolean doesTextOverflow(int measuredWidth) {
        int maxDisplayWidth = measuredWidth - getPaddingLeft() - getPaddingRight();

        boolean result = false;
        // Before layout the width is 0 or less, which counts as no overflow, so nothing is shrunk
        // until a real width exists.
        if (maxDisplayWidth > 0 && getText() != null) {
            String text = getDisplayText();
            if (getPaint().measureText(text) > maxDisplayWidth) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean onPreDraw() {
        boolean result = super.onPreDraw();

        if (result) {
            int maxDisplayHeight = this.getHeight() - this.getPaddingBottom() - this.getPaddingTop();
            if (maxDisplayHeight > 0 && getText() != null && getLayout() != null && getLayout().getHeight() > maxDisplayHeight) {

                // We need to decrease the text size but how much?
                float currentTextSize = getTextSize();

                // Each pass removes 3 px, but never once the size is 20 px or less; returning
                // false cancels this draw so the layout reruns at the new size and is checked
                // again.
                if (currentTextSize > 20) {
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize - 3);
                    return false;
                }
            }
        }

        return result;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // To be able to show the updated text in right format
        cachedText = null;

        // getWidth is 0 before the first layout, so this only shrinks text that changes after the
        // view has been sized.
        int newMeasuredWidth = getWidth();

        if (doesTextOverflow(newMeasuredWidth)) {
            shrinkTextToFit(newMeasuredWidth);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Height-only changes are ignored because fitting is tested against width alone.
        if (w != oldw && doesTextOverflow(w)) {
            shrinkTextToFit(w);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing font cache
        Typefaces.clearCache();

        super.onDetachedFromWindow();
    }

    private String getDisplayText() {
        if (getText() == null) {
            cachedText = "";

        } else if (cachedText == null) {

            // Single line?
            if (singleLine) {
                cachedText = getText().toString();
            } else {

                // Iterating to find the largest width substring
                String[] textArray = getText().toString().split(" ");
                String longestText = "";
                for (String rowText : textArray) {
                    if (rowText.length() > longestText.length()) {
                        longestText = rowText;
                    }
                }

                cachedText = longestText;

                // Transformation?
                TransformationMethod transformationMethod = getTransformationMethod();
                // Applies the view's transformation, such as capitalisation, so that the measured
                // string matches what is drawn.
                if (transformationMethod != null) {
                    cachedText = transformationMethod.getTransformation(cachedText, this).toString();
                }
            }
        }

        return cachedText;
    }
}

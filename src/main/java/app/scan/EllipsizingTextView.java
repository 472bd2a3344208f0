/*
 * Text view that does a normal measure and then checks whether its last laid-out line is cut by an
 * ellipsis. If it is, the view lifts the single-line limit, caps the text at two lines, applies a
 * text size read from styled attributes and measures again.
 */
package app.scan;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.R;

public class EllipsizingTextView extends AppTextView {
    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizingTextView(Context context) {
        super(context);
    }

    // When the last line is ellipsized, allow two lines and measure again
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getLayout can return null, and then the check is skipped and the first measure stands.
        Layout l = getLayout();
        if (l != null) {
            int lines = l.getLineCount();
            // lines > 0 keeps lines - 1 a valid index, and an ellipsis count above zero means that
            // line lost characters.
            if (lines > 0 && l.getEllipsisCount(lines - 1) > 0) {
                setSingleLine(false);
                setMaxLines(2);
                TypedArray a = getContext().obtainStyledAttributes(null, R.f.ˋᐨ, 16842817, 16973892);
                int textSize = a.getDimensionPixelSize(R.f.ˋˈ, 0);
                // Zero means no size was read, so the current text size is kept; unit 0 in
                // setTextSize is pixels.
                if (textSize != 0) {
                    setTextSize(0, (float) textSize);
                }
                // The TypedArray is recycled once the size is read and must not be used after
                // this.
                a.recycle();
                // A second measure makes the reported size reflect the new line limit and text
                // size.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}

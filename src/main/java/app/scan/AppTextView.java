/*
 * Adds no behaviour of its own: each constructor forwards its arguments unchanged to the matching
 * TextView constructor, and the two-argument form is the one layout inflation calls with the XML
 * attributes.
 */
package app.scan;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The base of the app's own text views: a plain {@link TextView} with the three view
 * constructors, so subclasses can be made in code and from layouts.
 */
public class AppTextView extends TextView {
    public AppTextView(Context context) {
        super(context);
    }

    public AppTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

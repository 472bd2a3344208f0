/*
 * Shows and hides an account picker view, optionally with a short alpha fade.
 */
package app.scan;

import android.view.View;

/**
 * The bar above a page, in the part of it that shows and closes the account picker.
 */
public class TitleBar {
    private static final long FADE_MILLIS = 150L;

    private final View picker;

    public TitleBar(View picker) {
        this.picker = picker;
    }

    /** Shows the picker, fading it in when animate is true. */
    public void showPicker(boolean animate) {
        // Cancelling first stops a running fade-out, whose end action would otherwise hide the
        // picker just shown.
        picker.animate().cancel();
        picker.setVisibility(View.VISIBLE);
        if (animate) {
            picker.setAlpha(0f);
            picker.animate().alpha(1f).setDuration(FADE_MILLIS);
        } else {
            // Resets alpha in case an earlier fade left the picker partly transparent.
            picker.setAlpha(1f);
        }
    }

    /** Closes the picker, fading it out first when animate is true. */
    public void closePicker(boolean animate) {
        picker.animate().cancel();
        if (animate) {
            // Visibility changes to GONE only when the fade ends, so the picker stays visible
            // while it fades.
            picker.animate().alpha(0f).setDuration(FADE_MILLIS)
                    .withEndAction(() -> picker.setVisibility(View.GONE));
        } else {
            picker.setVisibility(View.GONE);
        }
    }
}

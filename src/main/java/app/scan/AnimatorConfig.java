/*
 * Holds an optional animation update listener and X and Y scale factors, both defaulting to 1, as
 * public fields that callers read and set directly.
 */
package app.scan;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;

@SuppressLint("NewApi")
public final class AnimatorConfig {
    public ValueAnimator.AnimatorUpdateListener updateListener;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;

    public AnimatorConfig() {

    }

    public AnimatorConfig(ValueAnimator.AnimatorUpdateListener listener) {
        this.updateListener = listener;
    }
}

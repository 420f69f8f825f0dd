/*
 * Maps each animated value v to a rotation of v * 9 degrees and a uniform X and Y scale.
 */
package app.call;

import android.animation.ValueAnimator;
import android.view.View;

/** Rotates and scales the view with the animated value. */
public final class RotationAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public RotationAnimatorListener(View view) {
        this.view = view;
    }

    public final View view;

    @Override public final void onAnimationUpdate(ValueAnimator animation) {
        float v = ((Float)animation.getAnimatedValue());
        view.setRotation(v * 9f);
        // For example, v = 1 gives (0.22 + 1) * 1.28 = 1.5616, while v = 0 gives 1.28.
        float scale = (v * 0.22f + 1f) * 1.28f;
        view.setScaleX(scale);
        view.setScaleY(scale);
    }
}

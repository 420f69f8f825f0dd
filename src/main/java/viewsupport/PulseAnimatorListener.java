/*
 * Maps an animator's progress p to the scale and alpha of one ring view.
 */
package viewsupport;

import android.animation.ValueAnimator;
import android.view.View;

/** One concentric wave: over a cycle the ring grows from 1x to 1.6x while fading from 0.5 to 0. */
public final class PulseAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final View view;

    public PulseAnimatorListener(View view) {
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // The cast needs a float animator. At p = 0.5 the scale is 1.3 and the alpha is 0.25.
        float p = (Float) animation.getAnimatedValue();
        float scale = 1f + 0.6f * p;
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setAlpha(0.5f * (1f - p));
    }
}

/*
 * Scales a view uniformly from the Float value of a ValueAnimator.
 */
package app.call;

import android.animation.ValueAnimator;
import android.view.View;

public final class BreathAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final View view;

    public BreathAnimationListener(View view) {
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator a) {
        float p = ((Float) a.getAnimatedValue()).floatValue();
        // scale pulses between 1.0 and 1.07 over one animation cycle
        float s = 1f + 0.07f * (float) Math.sin(p * Math.PI);
        // Example: p 0.5 gives sin(π/2) = 1 and so a scale of 1.07, while p 0 or 1 gives 1.0.
        view.setScaleX(s); view.setScaleY(s);
    }
}

/*
 * Gives a view a rounded-rectangle outline matching its current width and height. The outline is
 * recomputed on each getOutline call, so the corners follow size changes.
 */
package rtc;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/** Clips a video tile to its bounds with rounded corners of the given radius in pixels. */
public final class RoundedOutline extends ViewOutlineProvider {
    public final float radius;

    public RoundedOutline(float radius) {
        this.radius = radius;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
    }
}

package app.call;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/** Pads the view by the system bar insets plus a fixed margin scaled by the display density. */
public final class InsetsPadding implements OnApplyWindowInsetsListener {
    public final float scale;

    public InsetsPadding(float scale) {
        this.scale = scale;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // Left and right padding are kept. For example, scale 2.0 and systemBars.top of 24 give a
        // top padding of 44 * 2 + 24 = 112.
        view.setPadding(
            view.getPaddingLeft(),
            Math.round(44.0F * scale) + systemBars.top,
            view.getPaddingRight(),
            Math.round(scale * 28.0F) + systemBars.bottom
        );
        // The insets object is passed on unchanged.
        return insets;
    }
}

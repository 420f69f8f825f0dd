package app.call;

import android.view.View;

import dev.peldenex.gravity.call.IncomingCallActivity;

/** Pads the view by the system bar insets plus a fixed margin scaled by the display density. */
public final class InsetsPadding implements g0.s_2 {
    public final float scale;

    public InsetsPadding(float scale) {
        this.scale = scale;
    }

    @Override
    public final g0.m0_2 a(View view, g0.m0_2 insets) {
        int state = IncomingCallActivity.DEFAULT_STATE;
        y.b_2 systemBars = insets.a.f(7);
        // Left and right padding are kept. For example, scale 2.0 and systemBars.b of 24 give a
        // top padding of 44 * 2 + 24 = 112.
        view.setPadding(
            view.getPaddingLeft(),
            Math.round(44.0F * scale) + systemBars.b,
            view.getPaddingRight(),
            Math.round(scale * 28.0F) + systemBars.d
        );
        // The insets object is passed on unchanged.
        return insets;
    }
}

/*
 * Draws an opaque background: a solid dark fill overlaid with four soft elliptical glows, one for
 * each entry of GLOW_COLORS and GLOW_SPECS. onBoundsChange builds each glow's shader for the
 * current size. draw paints only those paints that have a shader, so only the fill appears until
 * the bounds have a positive width and height.
 */
package app.call;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class RadialGlowDrawable extends Drawable {
    /**
     * Paired by index with GLOW_SPECS; paints has one slot per pair.
     */
    public static final int[] GLOW_COLORS = {0xff8b7ad6, 0xff5a8dd6, 0xff6a5cc0, 0xff2b9db4};
    // Each entry: center x, center y, radius x, radius y (fractions of the bounds), gradient stop.
    public static final float[][] GLOW_SPECS = {
            {0.16f, 0.18f, 0.75f, 0.60f, 0.62f},
            {0.84f, 0.16f, 0.70f, 0.60f, 0.60f},
            {0.82f, 0.86f, 0.85f, 0.70f, 0.64f},
            {0.16f, 0.88f, 0.75f, 0.65f, 0.58f}
    };

    public final Paint[] paints = new Paint[4];

    public RadialGlowDrawable() {
        for (int i = 0; i < paints.length; ++i) {
            paints[i] = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawColor(0xff1c2050);
        for (Paint paint : paints) {
            if (paint.getShader() != null) {
                canvas.drawRect(bounds, paint);
            }
        }
    }

    @Override
    public final int getOpacity() {
        // OPAQUE holds because draw begins by filling the canvas with a solid color.
        return PixelFormat.OPAQUE;
    }

    @Override
    public final void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        float width = bounds.width();
        float height = bounds.height();
        if (width <= 0.0f || height <= 0.0f) return;
        for (int i = 0; i < GLOW_COLORS.length; ++i) {
            float[] spec = GLOW_SPECS[i];
            int color = GLOW_COLORS[i];
            // A gradient of radius 1 at the origin that fades from the color to the same RGB at
            // zero alpha, reaching transparency at the spec's stop.
            Shader shader = new RadialGradient(0.0f, 0.0f, 1.0f, new int[]{color, color & 0xFFFFFF}, new float[]{0.0f, spec[4]}, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            // For example, 1000x2000 bounds with the first spec give radii of 750 by 1200 and a
            // center at 160, 360 from the bounds' origin.
            matrix.setScale(width * spec[2], height * spec[3]);
            matrix.postTranslate(bounds.left + width * spec[0], bounds.top + height * spec[1]);
            shader.setLocalMatrix(matrix);
            paints[i].setShader(shader);
        }
    }

    @Override
    public final void setAlpha(int alpha) {
        // Affects only the glow paints; the solid fill drawn by drawColor keeps its alpha.
        for (Paint paint : paints) paint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        for (Paint paint : paints) paint.setColorFilter(colorFilter);
    }
}

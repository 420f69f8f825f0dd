// Stand-in for androidx.core's RoundedBitmapDrawable under the name the ring screen's avatar code
// uses: R8 inlined the library class there with its fields public. Draws the bitmap, scaled to
// fill the bounds, clipped to a rounded rectangle (a circle when circular).
package graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CircularBitmapDrawable extends Drawable {
    public final int bitmapWidth;
    public final int bitmapHeight;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final BitmapShader shader;
    public boolean circular;
    public boolean boundsDirty = true;
    public float cornerRadius;

    public CircularBitmapDrawable(Resources res, Bitmap bitmap) {
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (boundsDirty) {
            boundsDirty = false;
            // Scales evenly by the larger ratio and centres, cropping the overflow, where
            // RoundedBitmapDrawable stretches the bitmap to fill; 100×50 bounds over a 200×200
            // bitmap give scale 0.5, cutting 25 pixels top and bottom.
            float scale = Math.max(bounds.width() / (float) bitmapWidth, bounds.height() / (float) bitmapHeight);
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(bounds.left + (bounds.width() - bitmapWidth * scale) / 2f,
                    bounds.top + (bounds.height() - bitmapHeight * scale) / 2f);
            shader.setLocalMatrix(matrix);
        }
        float radius = circular ? Math.min(bounds.width(), bounds.height()) / 2f : cornerRadius;
        canvas.drawRoundRect(new RectF(bounds), radius, radius, paint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        boundsDirty = true;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

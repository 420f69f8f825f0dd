// Stands in for the WebRTC engine (org.webrtc): renderer types and the view-size rule.
package org.webrtc;

import android.graphics.Point;
import android.view.View;

public class RendererCommon {
    /**
     * Empty here; the real interface declares onFirstFrameRendered and onFrameResolutionChanged.
     */
    public interface RendererEvents {}

    public interface GlDrawer {}

    /**
     * Lacks SCALE_ASPECT_BALANCED, which the real enum has.
     */
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }

    public static class VideoLayoutMeasure {
        private ScalingType scalingType = ScalingType.SCALE_ASPECT_FIT;

        public void setScalingType(ScalingType scalingType) {
            this.scalingType = scalingType;
        }

        /**
         * The largest size the specs allow; with a frame size and aspect-fit, shrunk to the
         * frame's aspect ratio, except along an EXACTLY spec.
         */
        public Point measure(int widthSpec, int heightSpec, int frameWidth, int frameHeight) {
            int width = View.getDefaultSize(Integer.MAX_VALUE, widthSpec);
            int height = View.getDefaultSize(Integer.MAX_VALUE, heightSpec);
            Point size = new Point(width, height);
            if (frameWidth == 0 || frameHeight == 0 || scalingType == ScalingType.SCALE_ASPECT_FILL) return size;
            if (View.MeasureSpec.getMode(widthSpec) != View.MeasureSpec.EXACTLY) {
                size.x = (int) Math.min(width, (long) height * frameWidth / frameHeight);
            }
            if (View.MeasureSpec.getMode(heightSpec) != View.MeasureSpec.EXACTLY) {
                size.y = (int) Math.min(height, (long) width * frameHeight / frameWidth);
            }
            return size;
        }
    }
}

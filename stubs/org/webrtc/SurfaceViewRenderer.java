// Stands in for the WebRTC engine (org.webrtc): a SurfaceView whose EglRenderer draws nothing.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public final EglRenderer eglRenderer = new EglRenderer("SurfaceViewRenderer");

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Drops rendererEvents, which the real renderer calls on the first frame and on resolution
     * changes.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        eglRenderer.init(sharedContext, EglBase.CONFIG_PLAIN, new GlRectDrawer());
    }

    public void setEnableHardwareScaler(boolean enabled) {}

    /**
     * Ignored here; the real renderer uses the scaling type when it measures the view.
     */
    public void setScalingType(RendererCommon.ScalingType scalingType) {}

    public void setMirror(boolean mirror) {
        eglRenderer.setMirror(mirror);
    }

    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        eglRenderer.addFrameListener(listener, scale);
    }

    public void removeFrameListener(EglRenderer.FrameListener listener) {
        eglRenderer.removeFrameListener(listener);
    }

    public void release() {
        eglRenderer.release();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        eglRenderer.onFrame(frame);
    }
}

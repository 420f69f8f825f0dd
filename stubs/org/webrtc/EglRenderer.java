// Stands in for the WebRTC engine (org.webrtc): a renderer that draws nothing.
package org.webrtc;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/** Frames arrive on the caller's thread; a frame listener gets one blank bitmap of the frame's size. */
public class EglRenderer implements VideoSink {
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    public EglBase.Context eglContext;
    private final Map<FrameListener, Float> frameListeners = new ConcurrentHashMap<>();

    public EglRenderer(String name) {}

    /**
     * Only keeps the context: configAttributes and drawer are ignored, whereas WebRTC's init sets
     * up its own EGL context and render thread from them.
     */
    public void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer) {
        eglContext = sharedContext;
    }

    public void createEglSurface(SurfaceTexture surfaceTexture) {}

    public void releaseEglSurface(Runnable completionCallback) {
        completionCallback.run();
    }

    public void setMirror(boolean mirror) {}

    public void setLayoutAspectRatio(float layoutAspectRatio) {}

    public void addFrameListener(FrameListener listener, float scale) {
        frameListeners.put(listener, scale);
    }

    public void removeFrameListener(FrameListener listener) {
        frameListeners.remove(listener);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (eglContext == null) return;
        for (Map.Entry<FrameListener, Float> e : frameListeners.entrySet()) {
            if (frameListeners.remove(e.getKey()) == null) continue;
            int width = (int) (frame.getRotatedWidth() * e.getValue());
            int height = (int) (frame.getRotatedHeight() * e.getValue());
            e.getKey().onFrame(width > 0 && height > 0 ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : null);
        }
    }

    public void release() {
        eglContext = null;
        frameListeners.clear();
    }

    /** The release step under the name R8 gave it in the app's build (GravityTask calls it). */
    public static void d(EglRenderer renderer, CountDownLatch done) {
        renderer.release();
        done.countDown();
    }
}

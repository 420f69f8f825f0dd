// Stands in for the WebRTC engine (org.webrtc): a capturer keeps its state and captures no frames.
package org.webrtc;

import android.content.Context;

/** Events reach the observer at once, on the calling thread. */
public class VideoCapturer {
    CapturerObserver capturerObserver;
    public boolean capturing;

    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    public void startCapture(int width, int height, int framerate) {
        capturing = true;
        // Reports success at once and delivers no frames, unlike a real capturer.
        capturerObserver.onCapturerStarted(true);
    }

    public void stopCapture() {
        if (!capturing) return;
        capturing = false;
        capturerObserver.onCapturerStopped();
    }

    public void dispose() {
        stopCapture();
    }
}

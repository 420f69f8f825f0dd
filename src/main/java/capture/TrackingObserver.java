/*
 * Wraps another CapturerObserver. Start and stop pass straight through, while each frame first
 * updates the media controller's first-frame flag and captureHeight, then goes to the delegate.
 */
package capture;

import dev.peldenex.gravity.call.WebRtcMediaController;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;

/**
 * Sits between the camera capturer and its video source: logs the first frame after each start
 * and records the capture height, telling the media's callback when it changes.
 */
public final class TrackingObserver implements CapturerObserver {
    public final WebRtcMediaController media;
    public final CapturerObserver delegate;

    public TrackingObserver(WebRtcMediaController media, CapturerObserver delegate) {
        this.media = media;
        this.delegate = delegate;
    }

    @Override
    public final void onCapturerStarted(boolean success) {
        delegate.onCapturerStarted(success);
    }

    @Override
    public final void onCapturerStopped() {
        delegate.onCapturerStopped();
    }

    @Override
    public final void onFrameCaptured(VideoFrame frame) {
        if (!media.firstFrameLogged) {
            media.firstFrameLogged = true;
            // Elapsed milliseconds since media.cameraStartAt; the flag keeps this to one line
            // until something else clears it.
            media.emitDiag("camera_first_frame t=" + (System.currentTimeMillis() - media.cameraStartAt));
        }
        // Rotated height, so turning the device between portrait and landscape counts as a change.
        int height = frame.getRotatedHeight();
        if (height != media.captureHeight) {
            media.captureHeight = height;
            androidx.activity.CallEventRunnable callback = media.captureHeightListener;
            // Runs synchronously on the thread delivering the frame, before the frame is
            // forwarded.
            if (callback != null) callback.run();
        }
        delegate.onFrameCaptured(frame);
    }
}

/*
 * Receives WebRTC camera callbacks and turns only the failure ones into warnings under the
 * "WebRTCMedia" tag.
 */
package app.call;

import android.util.Log;

import org.webrtc.CameraVideoCapturer;

/** Logs camera errors, disconnects and freezes as warnings. */
public final class CameraEventLogger implements CameraVideoCapturer.CameraEventsHandler {
	@Override
    public void onCameraError(String error) {
        Log.w("WebRTCMedia", "camera error: " + error);
    }

	@Override
    public void onCameraDisconnected() {
        Log.w("WebRTCMedia", "camera disconnected");
    }

	@Override
    public void onCameraFreezed(String error) {
        Log.w("WebRTCMedia", "camera freezed: " + error);
    }

	/**
	 * Opening, first-frame and close callbacks are left empty, so normal camera lifecycle events
	 * produce no log output.
	 */
	@Override
    public void onCameraOpening(String cameraName) {
    }

	@Override
    public void onFirstFrameAvailable() {
    }

	@Override
    public void onCameraClosed() {
    }
}

// Stands in for the WebRTC engine (org.webrtc): a camera capturer; it opens no camera.
package org.webrtc;

import java.util.Arrays;

public class CameraVideoCapturer extends VideoCapturer {
    public interface CameraEventsHandler {
        void onCameraError(String errorDescription);
        void onCameraDisconnected();
        void onCameraFreezed(String errorDescription);
        void onCameraOpening(String cameraName);
        void onFirstFrameAvailable();
        void onCameraClosed();
    }

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String errorDescription);
    }

    private final Camera2Enumerator enumerator;
    private final CameraEventsHandler eventsHandler;
    public String cameraName;

    CameraVideoCapturer(Camera2Enumerator enumerator, String cameraName, CameraEventsHandler eventsHandler) {
        this.enumerator = enumerator;
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        eventsHandler.onCameraOpening(cameraName);
        super.startCapture(width, height, framerate);
    }

    @Override
    public void stopCapture() {
        if (capturing) eventsHandler.onCameraClosed();
        super.stopCapture();
    }

    /** Switches only while capturing and only to a camera the enumerator lists; answers at once. */
    public void switchCamera(CameraSwitchHandler handler, String cameraName) {
        // The handler is called at once on the caller's thread, in every outcome; org.webrtc's
        // capturer instead answers later, from its camera thread, once the switch has finished or
        // failed.
        if (!capturing) {
            handler.onCameraSwitchError("switchCamera: camera is not running");
        } else if (!Arrays.asList(enumerator.getDeviceNames()).contains(cameraName)) {
            handler.onCameraSwitchError("switchCamera: unknown camera " + cameraName);
        } else {
            this.cameraName = cameraName;
            handler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
        }
    }
}

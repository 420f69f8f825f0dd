// Stands in for the WebRTC engine (org.webrtc): a camera's capture format (its frame-rate range).
package org.webrtc;

public class CameraEnumerationAndroid {
    public static class CaptureFormat {
        public static class FramerateRange {
            public int min;
            public int max;

            FramerateRange(int min, int max) {
                this.min = min;
                this.max = max;
            }
        }

        public final FramerateRange framerate;

        /**
         * Frame rate only; WebRTC's CaptureFormat also has width and height.
         */
        CaptureFormat(FramerateRange framerate) {
            this.framerate = framerate;
        }
    }
}

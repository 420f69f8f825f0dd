// Stands in for the WebRTC engine (org.webrtc): receives video frames.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}

// Stands in for the WebRTC engine (org.webrtc): a receiver holds the remote track.
package org.webrtc;

public class RtpReceiver {
    volatile MediaStreamTrack track;

    public MediaStreamTrack track() {
        return track;
    }
}

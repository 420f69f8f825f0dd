// Stands in for the WebRTC engine (org.webrtc): base of audio and video sources.
package org.webrtc;

public class MediaSource {
    public void dispose() {}
}

// Stands in for the WebRTC engine (org.webrtc): an audio track; no sound.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}

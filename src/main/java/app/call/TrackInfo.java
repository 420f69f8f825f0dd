package app.call;

import org.webrtc.VideoTrack;

/**
 * Mutable holder pairing peer and track ids with a video track. Every field starts null.
 */
public final class TrackInfo {
    public String peerId;
    public String trackId;
    public VideoTrack track;
}

package app.call;

import org.webrtc.VideoTrack;

/**
 * Mutable holder pairing call and conversation ids with a video track. Every field starts null.
 */
public final class TrackInfo {
    public String callId;
    public String convId;
    public VideoTrack videoTrack;
}

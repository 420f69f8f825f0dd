// Stands in for the WebRTC engine (org.webrtc): one m= section's sender, receiver and direction.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Its direction enum lacks the real STOPPED value and orders its values differently, so ordinals
 * differ from the real enum's.
 */
public class RtpTransceiver {
    // Declared so that the ordinal is send bit 1 | receive bit 2.
    public enum RtpTransceiverDirection { INACTIVE, SEND_ONLY, RECV_ONLY, SEND_RECV }

    final MediaStreamTrack.MediaType type;
    final RtpSender sender = new RtpSender();
    final RtpReceiver receiver = new RtpReceiver();
    final long ssrc = (long) (Math.random() * 0xFFFFFFFFL);
    volatile RtpTransceiverDirection direction;
    String mid;
    List<RtpCapabilities.CodecCapability> preferences;
    // What the remote description says: its direction bits, codec names, and whether it sends.
    int remoteDirection;
    List<String> remoteCodecs = Collections.emptyList();
    boolean receiving;

    RtpTransceiver(MediaStreamTrack.MediaType type, RtpTransceiverDirection direction) {
        this.type = type;
        this.direction = direction;
    }

    public MediaStreamTrack.MediaType getMediaType() {
        return type;
    }

    public RtpSender getSender() {
        return sender;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }

    public RtpTransceiverDirection getDirection() {
        return direction;
    }

    /** The order of the codecs in the next offer or answer; null or empty restores the default. */
    public void setCodecPreferences(List<RtpCapabilities.CodecCapability> codecs) {
        preferences = codecs == null || codecs.isEmpty() ? null : new ArrayList<>(codecs);
    }
}

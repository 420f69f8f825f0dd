// Stands in for the WebRTC engine (org.webrtc): an offer or answer and its SDP text.
package org.webrtc;

/**
 * Its Type lacks the real PRANSWER and ROLLBACK values.
 */
public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}

// Stands in for the WebRTC engine (org.webrtc): a sender keeps its track and parameters.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {
    volatile MediaStreamTrack track;
    String streamId = "-";
    boolean used;
    // Negotiated codec names, in the answer's order.
    volatile List<String> codecs = new ArrayList<>();
    private RtpParameters.DegradationPreference degradationPreference = RtpParameters.DegradationPreference.BALANCED;
    private RtpParameters.Encoding encoding = new RtpParameters.Encoding();

    public MediaStreamTrack track() {
        return track;
    }

    /** A copy: one encoding and the negotiated codecs. */
    public synchronized RtpParameters getParameters() {
        RtpParameters parameters = new RtpParameters();
        parameters.degradationPreference = degradationPreference;
        parameters.encodings.add(encoding.copy());
        for (String name : codecs) parameters.codecs.add(new RtpParameters.Codec(name));
        return parameters;
    }

    public synchronized boolean setParameters(RtpParameters parameters) {
        // Checks only that there is exactly one encoding; the real sender also rejects parameters
        // not taken from its latest getParameters.
        if (parameters.encodings.size() != 1) return false;
        degradationPreference = parameters.degradationPreference;
        encoding = parameters.encodings.get(0).copy();
        return true;
    }
}

// Stands in for the WebRTC engine (org.webrtc): the codecs a factory can send or receive.
package org.webrtc;

import java.util.List;
import java.util.Map;

public class RtpCapabilities {
    /**
     * Holds only name and parameters; the real class also has payload type, clock rate, kind and
     * MIME type.
     */
    public static class CodecCapability {
        public String name;
        public Map<String, String> parameters;

        CodecCapability(String name, Map<String, String> parameters) {
            this.name = name;
            this.parameters = parameters;
        }
    }

    public List<CodecCapability> codecs;

    RtpCapabilities(List<CodecCapability> codecs) {
        this.codecs = codecs;
    }
}

// Stands in for the WebRTC engine (org.webrtc): a sender's encoding settings.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    /**
     * Has two of the real enum's values; the real one also has DISABLED and MAINTAIN_FRAMERATE.
     */
    public enum DegradationPreference { MAINTAIN_RESOLUTION, BALANCED }

    public static class Codec {
        public String name;

        Codec(String name) {
            this.name = name;
        }
    }

    public static class Encoding {
        public boolean active = true;
        public Integer maxBitrateBps;
        public Integer maxFramerate;
        public Double scaleResolutionDownBy;

        Encoding copy() {
            Encoding e = new Encoding();
            e.active = active;
            e.maxBitrateBps = maxBitrateBps;
            e.maxFramerate = maxFramerate;
            e.scaleResolutionDownBy = scaleResolutionDownBy;
            return e;
        }
    }

    public DegradationPreference degradationPreference;
    public final List<Codec> codecs = new ArrayList<>();
    public final List<Encoding> encodings = new ArrayList<>();
}

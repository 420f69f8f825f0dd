// Stands in for the WebRTC engine (org.webrtc): a video codec's name and SDP parameters.
package org.webrtc;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class VideoCodecInfo {
    public final String name;
    public final Map<String, String> params;

    public VideoCodecInfo(String name, Map<String, String> params) {
        this.name = name;
        this.params = params;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VideoCodecInfo && name.equalsIgnoreCase(((VideoCodecInfo) o).name)
            && params.equals(((VideoCodecInfo) o).params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name.toUpperCase(Locale.ROOT), params);
    }
}

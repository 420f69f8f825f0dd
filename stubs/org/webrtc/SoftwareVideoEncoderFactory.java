// Stands in for the WebRTC engine (org.webrtc): the built-in software codecs.
package org.webrtc;

import java.util.Map;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
    static final VideoCodecInfo[] SOFTWARE_CODECS = {
        new VideoCodecInfo("VP8", Map.of()), new VideoCodecInfo("VP9", Map.of()), new VideoCodecInfo("AV1", Map.of())};

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return SOFTWARE_CODECS.clone();
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        return encoder(this, info);
    }

    // An encoder for a codec the factory lists, else null.
    static VideoEncoder encoder(VideoEncoderFactory factory, VideoCodecInfo info) {
        // The encoder returned here encodes nothing, unlike the real software encoders.
        for (VideoCodecInfo c : factory.getSupportedCodecs()) if (c.name.equalsIgnoreCase(info.name)) return new VideoEncoder() {};
        return null;
    }
}

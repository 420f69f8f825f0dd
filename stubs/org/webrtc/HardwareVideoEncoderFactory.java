// Stands in for the WebRTC engine (org.webrtc): the device's hardware encoders, from MediaCodecList.
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.LinkedHashMap;
import java.util.Map;

public class HardwareVideoEncoderFactory implements VideoEncoderFactory {
    private static final Map<String, String> NAMES = Map.of("video/avc", "H264", "video/hevc", "H265",
        "video/x-vnd.on2.vp8", "VP8", "video/x-vnd.on2.vp9", "VP9", "video/av01", "AV1");
    private static final Map<String, String> H264 =
        Map.of("profile-level-id", "42e01f", "level-asymmetry-allowed", "1", "packetization-mode", "1");

    /**
     * All arguments are ignored, so no High-profile H264 entry is ever listed; WebRTC's factory
     * adds one when enableH264HighProfile is set and the codec supports it.
     */
    public HardwareVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder,
            boolean enableH264HighProfile) {}

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return hardwareCodecs(true);
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        return SoftwareVideoEncoderFactory.encoder(this, info);
    }

    // The known video types of the hardware-accelerated encoders (or decoders), one entry a codec.
    static VideoCodecInfo[] hardwareCodecs(boolean encoders) {
        Map<String, VideoCodecInfo> codecs = new LinkedHashMap<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() != encoders || !info.isHardwareAccelerated()) continue;
            for (String type : info.getSupportedTypes()) {
                String name = NAMES.get(type);
                if (name != null) codecs.putIfAbsent(name, new VideoCodecInfo(name, "H264".equals(name) ? H264 : Map.of()));
            }
        }
        return codecs.values().toArray(new VideoCodecInfo[0]);
    }
}

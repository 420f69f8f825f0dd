// Stands in for the WebRTC engine (org.webrtc): software decoders plus the hardware ones.
package org.webrtc;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Only lists codecs, hardware decoders first, then the software list without duplicates; unlike
 * WebRTC's factory, this stub does not override createDecoder.
 */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    private final HardwareVideoDecoderFactory hardwareFactory;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        hardwareFactory = new HardwareVideoDecoderFactory(eglContext);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        Set<VideoCodecInfo> codecs = new LinkedHashSet<>(Arrays.asList(hardwareFactory.getSupportedCodecs()));
        codecs.addAll(Arrays.asList(SoftwareVideoEncoderFactory.SOFTWARE_CODECS));
        return codecs.toArray(new VideoCodecInfo[0]);
    }
}

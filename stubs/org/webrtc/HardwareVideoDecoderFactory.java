// Stands in for the WebRTC engine (org.webrtc): the device's hardware decoders, from MediaCodecList.
package org.webrtc;

public class HardwareVideoDecoderFactory implements VideoDecoderFactory {
    public HardwareVideoDecoderFactory(EglBase.Context sharedContext) {}

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return HardwareVideoEncoderFactory.hardwareCodecs(false);
    }
}

// Stands in for the WebRTC engine (org.webrtc): the codecs a peer connection may receive.
package org.webrtc;

/**
 * Only getSupportedCodecs here; the real interface also declares createDecoder.
 */
public interface VideoDecoderFactory {
    VideoCodecInfo[] getSupportedCodecs();
}

// Stands in for the WebRTC engine (org.webrtc): makes connections, sources and tracks; loads no native code.
package org.webrtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    // The options of the last initialize(); a factory needs them, as the real one does.
    static InitializationOptions options;

    private final VideoEncoderFactory encoderFactory;
    private final VideoDecoderFactory decoderFactory;

    PeerConnectionFactory(Builder builder) {
        encoderFactory = builder.encoderFactory;
        decoderFactory = builder.decoderFactory;
    }

    public static void initialize(InitializationOptions initializationOptions) {
        // Only stores the options; the real initialize also loads and initializes the native
        // library.
        options = initializationOptions;
    }

    public static class InitializationOptions {
        public Loggable injectableLogger;

        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            private final InitializationOptions options = new InitializationOptions();

            public Builder setFieldTrials(String fieldTrials) {
                // Ignored here; the real builder keeps the field trials string for the native
                // library.
                return this;
            }

            public Builder setInjectableLogger(Loggable logger, Logging.Severity severity) {
                options.injectableLogger = logger;
                return this;
            }

            public Builder setEnableInternalTracer(boolean enable) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return options;
            }
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private VideoEncoderFactory encoderFactory;
        private VideoDecoderFactory decoderFactory;

        /**
         * Ignored here; the real builder passes the module to the native factory.
         */
        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory encoderFactory) {
            this.encoderFactory = encoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory decoderFactory) {
            this.decoderFactory = decoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (options == null) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            return new PeerConnectionFactory(this);
        }
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(this, config, observer);
    }

    /** Video: the encoder factory's codecs, then red, rtx and ulpfec. Audio: opus. */
    public RtpCapabilities getRtpSenderCapabilities(MediaStreamTrack.MediaType type) {
        return capabilities(type, encoderFactory == null ? null : encoderFactory.getSupportedCodecs());
    }

    /** As getRtpSenderCapabilities, with the decoder factory's codecs. */
    public RtpCapabilities getRtpReceiverCapabilities(MediaStreamTrack.MediaType type) {
        return capabilities(type, decoderFactory == null ? null : decoderFactory.getSupportedCodecs());
    }

    private static RtpCapabilities capabilities(MediaStreamTrack.MediaType type, VideoCodecInfo[] video) {
        List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>();
        if (type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
            // Audio gives only opus here, while the real engine's audio list is longer.
            codecs.add(new RtpCapabilities.CodecCapability("opus", Map.of()));
        } else {
            if (video != null) for (VideoCodecInfo c : video) codecs.add(new RtpCapabilities.CodecCapability(c.name, c.params));
            for (String fec : new String[] {"red", "rtx", "ulpfec"}) codecs.add(new RtpCapabilities.CodecCapability(fec, Map.of()));
        }
        return new RtpCapabilities(codecs);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        // Ignores isScreencast, which the real factory passes to the native source.
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.tracks.add(track);
        return track;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    /**
     * Does nothing, unlike the real dispose, which frees the native factory.
     */
    public void dispose() {}
}

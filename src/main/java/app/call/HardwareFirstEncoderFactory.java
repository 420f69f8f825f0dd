/*
 * Builds the codec list once, at construction: hardware codecs come first, followed by the
 * software factory's VP8 entries, and duplicates are dropped. Codec queries and encoder creation
 * that throw are logged instead of propagated, yielding an empty array or a null encoder.
 */
package app.call;

import android.util.Log;

import java.util.ArrayList;

import org.webrtc.EglBase;
import org.webrtc.HardwareVideoEncoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoEncoder;
import org.webrtc.VideoEncoderFactory;

/**
 * VideoEncoderFactory that offers the hardware encoders' codecs and adds the
 * software VP8 encoder as a fallback. createEncoder() uses the hardware factory
 * when the requested name matches one of its codecs (case-insensitive), else the
 * software factory for VP8.
 */
public final class HardwareFirstEncoderFactory implements VideoEncoderFactory {

    private static final String TAG = "HardwareFirstEncoderFactory";

    public final HardwareVideoEncoderFactory hardwareFactory;
    public final SoftwareVideoEncoderFactory softwareFactory;
    public final VideoCodecInfo[] hardwareCodecs;

    public final VideoCodecInfo[] codecs;

    public HardwareFirstEncoderFactory(EglBase.Context eglContext) {
        // In org.webrtc, the two flags enable the Intel VP8 encoder and H.264 High profile on the
        // hardware factory.
        hardwareFactory = new HardwareVideoEncoderFactory(eglContext, true, true);
        softwareFactory = new SoftwareVideoEncoderFactory();
        hardwareCodecs = queryCodecs(hardwareFactory, "hardware");
        final ArrayList<VideoCodecInfo> supported = new ArrayList<>();
        for (VideoCodecInfo c : hardwareCodecs) {
            if (c == null) continue;
            boolean dup = false;
            // Duplicates are found with VideoCodecInfo.equals, and the first occurrence is kept,
            // so hardware entries win over later ones.
            for (VideoCodecInfo s : supported) if (s.equals(c)) { dup = true; break; }
            if (!dup) supported.add(c);
        }
        for (VideoCodecInfo c : queryCodecs(softwareFactory, "software")) {
            // Only VP8 is taken from the software factory. A software VP8 entry equal to one
            // already listed by hardware is skipped.
            if (c == null || !"VP8".equalsIgnoreCase(c.name)) continue;
            boolean dup = false;
            for (VideoCodecInfo s : supported) if (s.equals(c)) { dup = true; break; }
            if (!dup) supported.add(c);
        }
        codecs = supported.toArray(new VideoCodecInfo[0]);
    }

    /**
     * Returns an empty array rather than null, so callers can loop over the result without null
     * checks. Catching Throwable also covers errors such as a failed native library load.
     */
    public static VideoCodecInfo[] queryCodecs(VideoEncoderFactory factory, String label) {
        try {
            final VideoCodecInfo[] codecs = factory.getSupportedCodecs();
            return codecs == null ? new VideoCodecInfo[0] : codecs;
        } catch (Throwable t) {
            Log.w(TAG, label + " codecs: " + t);
            return new VideoCodecInfo[0];
        }
    }

    @Override
    public VideoEncoder createEncoder(final VideoCodecInfo info) {
        try {
            if (info != null && info.name != null) {
                // Matching is by name only, ignoring codec parameters. A "vp8" request therefore
                // goes to the hardware factory whenever hardware lists VP8, even though software
                // VP8 is also offered.
                for (VideoCodecInfo hardwareCodec : hardwareCodecs) {
                    if (hardwareCodec != null && info.name.equalsIgnoreCase(hardwareCodec.name)) {
                        return hardwareFactory.createEncoder(info);
                    }
                }
            }
            if (info != null && "VP8".equalsIgnoreCase(info.name)) {
                return softwareFactory.createEncoder(info);
            }
        } catch (Throwable t) {
            Log.w(TAG, "createEncoder " + (info == null ? "null" : info.name) + ": " + t);
        }
        // Null is returned both when no factory handles the name and when creation throws.
        return null;
    }

    @Override
    public VideoCodecInfo[] getImplementations() {
        return getSupportedCodecs();
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        // Returns a copy, so a caller that modifies the array cannot change the list this factory
        // reports.
        return codecs.clone();
    }
}

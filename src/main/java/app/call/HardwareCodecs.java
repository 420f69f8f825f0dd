/*
 * Probes WebRTC's hardware video encoder and decoder factories and keeps the codec names each one
 * reports, upper-cased with Locale.ROOT. The names are held in two insertion-ordered, read-only
 * sets. probe builds an instance through codecNames, and joinNames formats a name list for
 * logging.
 */
package app.call;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.webrtc.EglBase;
import org.webrtc.HardwareVideoDecoderFactory;
import org.webrtc.HardwareVideoEncoderFactory;
import org.webrtc.VideoCodecInfo;

public final class HardwareCodecs {
    public static volatile HardwareCodecs instance;
    public final Set<String> encoderCodecs;
    public final Set<String> decoderCodecs;

    public HardwareCodecs(Set<String> encoderCodecs, Set<String> decoderCodecs) {
        // Copies into new LinkedHashSets before wrapping, so later changes to the caller's sets do
        // not show through, and insertion order is kept.
        this.encoderCodecs = Collections.unmodifiableSet(new LinkedHashSet<>(encoderCodecs));
        this.decoderCodecs = Collections.unmodifiableSet(new LinkedHashSet<>(decoderCodecs));
    }

    public static String joinNames(ArrayList names) {
        // An empty list gives "-"; a list of VP8 and H264 gives "VP8,H264".
        if (names.isEmpty()) return "-";
        StringBuilder sb = new StringBuilder();
        Iterator it = names.iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            if (sb.length() > 0) sb.append(',');
            sb.append(name);
        }
        return sb.toString();
    }

    public static LinkedHashSet codecNames(VideoCodecInfo[] infos) {
        LinkedHashSet names = new LinkedHashSet();
        if (infos != null) {
            for (VideoCodecInfo info : infos) {
                if (info != null && info.name != null) {
                    // Duplicates collapse in the set, so "vp8" and "VP8" become a single VP8
                    // entry. Null infos and null names are skipped.
                    names.add(info.name.toUpperCase(Locale.ROOT));
                }
            }
        }
        return names;
    }

    /**
     * Collects the upper-case names of the hardware encoder and decoder codecs.
     */
    public static HardwareCodecs probe(EglBase.Context context) {
        Set encoderNames = Collections.EMPTY_SET;
        // Each factory is probed in its own try, so an encoder failure still lets the decoder
        // probe run. A side that fails stays an empty set.
        try {
            encoderNames = codecNames(new HardwareVideoEncoderFactory(context, true, true).getSupportedCodecs());
        } catch (Throwable th) {
            Log.w("HardwareCodecs", "encoder probe: " + th);
        }
        Set decoderNames = Collections.EMPTY_SET;
        try {
            decoderNames = codecNames(new HardwareVideoDecoderFactory(context).getSupportedCodecs());
        } catch (Throwable th2) {
            Log.w("HardwareCodecs", "decoder probe: " + th2);
        }
        return new HardwareCodecs(encoderNames, decoderNames);
    }
}

/*
 * Summarizes SDP text for logging. One pass over the lines collects the payload types of the first
 * m=video line. It also collects the rtpmap names and fmtp profile-level-id values that follow
 * that line. The results are joined in m-line order as codec or codec/profile, separated by
 * commas.
 */
package app.call;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class SdpCodecParser {
    public static final HashSet IGNORED_CODECS = new HashSet(Arrays.asList("rtx", "red", "ulpfec", "flexfec-03"));

    // Lists the codecs of the first video section, with their H.264 profile where given.
    public static String extractCodecs(String sdp) {
        if (sdp == null) return "-";
        ArrayList videoPayloadTypes = new ArrayList();
        HashMap codecNames = new HashMap();
        HashMap profiles = new HashMap();
        // Accepts both CRLF and LF line endings.
        String[] lines = sdp.split("\\r?\\n");
        int lineIndex = 0;
        boolean inVideoSection = false;
        boolean doneAfterVideo = false;
        while (lineIndex < lines.length) {
            String line = lines[lineIndex].trim();
            if (line.startsWith("m=")) {
                // The next m= line after the first video section ends the scan, so later sections
                // are ignored.
                if (doneAfterVideo) break;
                inVideoSection = line.startsWith("m=video");
                if (inVideoSection) {
                    String[] tokens = line.split(" ");
                    // Payload types start at the fourth token, after media, port and protocol; for
                    // example, m=video 9 UDP/TLS/RTP/SAVPF 96 97 gives 96 and 97.
                    int tokenIndex = 3;
                    while (tokenIndex < tokens.length) {
                        String payloadType = tokens[tokenIndex];
                        videoPayloadTypes.add(payloadType);
                        ++tokenIndex;
                    }
                    doneAfterVideo = true;
                }
            } else if (inVideoSection) {
                if (line.startsWith("a=rtpmap:")) {
                    String[] parts = line.substring(9).split(" ", 2);
                    if (parts.length == 2) {
                        String[] codec = parts[1].split("/");
                        // Keeps only the encoding name before the first slash; for example, rtpmap
                        // 96 VP8/90000 maps 96 to VP8.
                        codecNames.put(parts[0], codec[0]);
                    }
                } else if (line.startsWith("a=fmtp:")) {
                    String[] parts = line.substring(7).split(" ", 2);
                    if (parts.length == 2) {
                        String[] entries = parts[1].split(";");
                        for (String entryRaw : entries) {
                            String entry = entryRaw.trim();
                            if (entry.startsWith("profile-level-id=")) {
                                // 17 is the length of profile-level-id=, so only the value is
                                // stored.
                                profiles.put(parts[0], entry.substring(17));
                            }
                        }
                    }
                }
            }
            ++lineIndex;
        }
        StringBuilder result = new StringBuilder();
        for (Object payloadObject : videoPayloadTypes) {
            String payloadType = (String) payloadObject;
            String codec = (String) codecNames.get(payloadType);
            // Skips payload types that have no rtpmap, along with the repair formats in
            // IGNORED_CODECS; this check is case-sensitive.
            if (codec != null && !IGNORED_CODECS.contains(codec)) {
                if (result.length() > 0) result.append(',');
                result.append(codec);
                String profile = (String) profiles.get(payloadType);
                if (profile != null) {
                    result.append('/').append(profile);
                }
            }
        }
        // Returns - both for null input and when no codec remains.
        return result.length() == 0 ? "-" : result.toString();
    }
}

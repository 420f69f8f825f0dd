/*
 * Holds regular expressions and a file-name set for reading WebRTC native log lines, plus a holder
 * for one parsing pass's state. The patterns match a line prefixed with a .cc file and line
 * number, a line prefixed with only a line number, and a bare file reference.
 */
package dev.peldenex.gravity.call;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

public final class WebrtcLogPatterns {

    /**
     * For "(foo.cc:123): msg" the groups are foo.cc, 123 and msg; DOTALL lets the message span
     * newlines.
     */
    public static final Pattern locatedLinePattern =
            Pattern.compile("^\\(([A-Za-z0-9_]+\\.cc):(\\d+)\\):\\s*(.*)$", Pattern.DOTALL);
    public static final Pattern lineOnlyPattern =
            Pattern.compile("^\\(line (\\d+)\\):\\s*(.*)$", Pattern.DOTALL);
    /**
     * Matches "bitrate_prober.cc", "(bitrate_prober.cc)" or "bitrate_prober.cc:42"; group 2 is
     * null when no line number is given, and each parenthesis is optional on its own.
     */
    public static final Pattern fileRefPattern =
            Pattern.compile("^\\(?([A-Za-z0-9_]+\\.cc)(?::(\\d+))?\\)?$");
    /** WebRTC bandwidth-estimation source files. */
    public static final HashSet bweSourceFiles = new HashSet(Arrays.asList(
            "delay_based_bwe.cc", "aimd_rate_control.cc", "trendline_estimator.cc",
            "send_side_bandwidth_estimation.cc", "loss_based_bwe_v2.cc",
            "probe_controller.cc", "probe_bitrate_estimator.cc", "bitrate_prober.cc",
            "alr_detector.cc", "acknowledged_bitrate_estimator.cc",
            "robust_throughput_estimator.cc", "link_capacity_estimator.cc",
            "goog_cc_network_control.cc", "goog_cc_scream_network_controller.cc",
            "scream_network_controller.cc", "scream_v2.cc", "rtp_transport_controller_send.cc",
            "transport_feedback_adapter.cc", "congestion_control_feedback_generator.cc"));

    /** Mutable state for one parsing pass. Instance-scoped. */
    public static final class ParseState {
        public int count = 0;
        public final HashMap<String, Integer> carried = new HashMap<>();
        public final ArrayDeque<String> ctx = new ArrayDeque<>();
    }

}

package dev.peldenex.gravity.call;

// Validates server-supplied WebRTC field trials ("Name/value/" pairs) and falls back
// to built-in defaults when they are missing or malformed.
public final class FieldTrials {
    /**
     * Counts name/value pairs only in strings ending with "/". For example, "A/1/B/2/" loses its
     * trailing slash, splits into four parts and gives 2, while "A/1" gives 0.
     */
    public static int countEntries(String value) {
        return value.endsWith("/") ? value.substring(0, value.length() - 1).split("/", -1).length / 2 : 0;
    }

    public static FieldTrialConfig parseFieldTrials(String value) {
        // A trimmed server value is accepted only if it is non-empty, at most 2048 characters,
        // ends with "/" and has no whitespace. It must split into an even number of non-empty
        // parts, with every name starting with "WebRTC-". For example, "WebRTC-Foo/Enabled/"
        // yields type "server" with one entry, while "Foo/x/" falls back.
        String raw = value == null ? "" : value.trim();
        if (!raw.isEmpty() && raw.length() <= 2048 && raw.endsWith("/")) {
            boolean controlLike = false;
            for (int i = 0; i < raw.length(); i++) {
                if (Character.isWhitespace(raw.charAt(i))) { controlLike = true; break; }
            }
            if (!controlLike) {
                String[] parts = raw.substring(0, raw.length() - 1).split("/", -1);
                boolean valid = parts.length % 2 == 0;
                for (String part : parts) {
                    if (part.isEmpty()) valid = false;
                }
                // every trial name must carry the WebRTC- prefix
                for (int i = 0; valid && i < parts.length; i += 2) {
                    if (!parts[i].startsWith("WebRTC-")) valid = false;
                }
                if (valid) {
                    return new FieldTrialConfig(raw, "server", countEntries(raw));
                }
            }
        }
        String fallback = "WebRTC-VideoRateControl/alr_probing:true/"
                + "WebRTC-Bwe-LossBasedBweV2/Enabled:true,"
                + "LossThresholdOfHighBandwidthPreference:0.30,"
                + "BwRampupUpperBoundFactor:4.0,"
                + "HoldDurationFactor:1.0/"
                + "WebRTC-Bwe-ProbingConfiguration/"
                + "network_state_probe_duration:200ms,"
                + "network_state_interval:10s,"
                + "min_probe_delta:20ms,"
                + "est_lower_than_network_ratio:0.7,"
                + "skip_if_est_larger_than_fraction_of_max:0.9,"
                + "alr_scale:1.5,"
                + "step_size:1.5/"
                + "WebRTC-RFC8888CongestionControlFeedback/Enabled,offer:true/";
        // The fallback has four name/value pairs, so it reports type "default" with entryCount 4.
        return new FieldTrialConfig(fallback, "default", countEntries(fallback));
    }

    public static final class FieldTrialConfig {
        public final String trials;
        public final String type;
        public final int entryCount;

        public FieldTrialConfig(String trials, String type, int entryCount) {
            this.trials = trials;
            this.type = type;
            this.entryCount = entryCount;
        }

    }
}

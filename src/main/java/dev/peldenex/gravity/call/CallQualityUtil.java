/*
 * Tracks per-call loss, round-trip time and jitter samples and flags a sustained degradation at
 * most once per monitor. Each sample goes through QualityMonitor.push, which keeps the last five
 * values per metric via pushRing and compares their medians against fixed thresholds. The alerted
 * flag and the lowest round-trip time seen are shared state that persists across calls.
 */
package dev.peldenex.gravity.call;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Call quality helpers: median of recent samples and a one-shot
 * degradation monitor over loss/rtt/jitter samples.
 */
public final class CallQualityUtil {

    /** Median after mapping null/NaN to 0 and padding to at least 5 samples with 0. */
    public static double median(ArrayDeque<Double> samples) {
        List<Double> arr = new ArrayList<>();
        for (Double d : samples) arr.add(d == null || Double.isNaN(d) ? 0.0 : d);
        while (arr.size() < 5) arr.add(0.0);
        Collections.sort(arr);
        return arr.get(arr.size() / 2);
    }

    /**
     * Ring-buffered loss/rtt/jitter samples and degradation classification.
     * The alert is reported at most once.
     */
    public static final class QualityMonitor {
        public final ArrayDeque<Double> lossSamples = new ArrayDeque<>();
        public final ArrayDeque<Double> rttSamples = new ArrayDeque<>();
        public final ArrayDeque<Double> jitterSamples = new ArrayDeque<>();
        /**
         * Stays NaN until the first round-trip sample arrives, so the round-trip check cannot fire
         * before then.
         */
        public double minRtt = Double.NaN;
        public boolean alerted = false;

        public static void pushRing(ArrayDeque<Double> q, double v) {
            q.addLast(v);
            while (q.size() > 5) q.pollFirst();
        }

        /**
         * Feed one metrics sample. Returns a one-shot degradation alert if
         * warranted, else null.
         */
        public Degradation push(long timestampMs, String localCandidateType,
                                String remoteCandidateType, Double packetsLost,
                                Double rttMs, boolean packetsFlowing,
                                Double jitterMs) {
            if (rttMs != null) {
                // Updated before the warmup check, so early samples still set the baseline.
                minRtt = Double.isNaN(minRtt) ? rttMs : Math.min(minRtt, rttMs);
            }
            // Ignore warmup samples (< 20000ms).
            if (timestampMs < 20000) return null;

            if (packetsLost != null) pushRing(lossSamples, packetsLost);
            if (rttMs != null) {
                pushRing(rttSamples, rttMs);
                // Jitter is pushed only alongside a round-trip sample, which keeps both rings the
                // same length. A null jitter becomes NaN, which median then counts as 0.
                pushRing(jitterSamples, jitterMs == null ? Double.NaN : jitterMs);
            }

            // Checked after the rings are updated, so samples keep accumulating after the alert.
            if (alerted) return null;
            if ("relay".equals(localCandidateType) || "relay".equals(remoteCandidateType)) {
                return null;
            }
            if (!packetsFlowing) return null;

            // Needs at least three real samples, which limits padding to two zeros.
            double lossMedian = lossSamples.size() >= 3 ? median(lossSamples) : Double.NaN;
            double rttMedian = rttSamples.size() >= 3 ? median(rttSamples) : Double.NaN;

            boolean lossy = !Double.isNaN(lossMedian) && lossMedian >= 5;
            boolean rttDeg = !Double.isNaN(rttMedian)
                    && !Double.isNaN(minRtt)
                    && rttMedian >= minRtt + 300
                    && median(jitterSamples) >= 400;

            if (lossy || rttDeg) {
                alerted = true;
                // Loss takes precedence as the reason when both conditions hold.
                return new Degradation(lossy ? "lossy" : "rtt", lossMedian,
                        rttMedian, minRtt);
            }
            return null;
        }
    }

    public static final class Degradation {
        public final String reason; // "lossy" | "rtt"
        public final double lossMedian;
        public final double rttMedian;
        public final double minRtt;
        public Degradation(String reason, double lossMedian, double rttMedian,
                           double minRtt) {
            this.reason = reason;
            this.lossMedian = lossMedian;
            this.rttMedian = rttMedian;
            this.minRtt = minRtt;
        }
    }
}

/*
 * Holds plain mutable state and result types with no logic of their own. The fields keep one
 * peer's alert flag and the start of each dead condition, and an immutable WatchdogDecision pairs
 * the dead direction with the chosen action.
 */
package dev.peldenex.gravity.call;

/**
 * One peer's audio-watchdog state, kept across stats samples (the rules are in StatsReportTask).
 * The since fields are elapsed call times; null while their condition does not hold.
 */
public final class AudioWatchdog {
    public boolean alerted;
    public Long outSince;
    public Long inSince;
    public Long deadSince;

    public enum WatchdogAction { NONE, REBIND, NOTIFY }

    /** deadDirection is "out", "in", "both" or null. */
    public static final class WatchdogDecision {
        public final String deadDirection;
        public final WatchdogAction action;

        public WatchdogDecision(String deadDirection, WatchdogAction action) {
            this.deadDirection = deadDirection;
            this.action = action;
        }
    }
}

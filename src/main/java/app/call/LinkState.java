/*
 * evaluate holds all the logic. Callers update active and hasPending, and evaluate then compares
 * them with the previous call's state and reports the change.
 */
package app.call;

/**
 * A peer's link constraint, fed from its stats samples: the link counts as constrained while the
 * relay is metered (hasPending) or the quality tier caps it (active).
 */
public final class LinkState {

    public boolean connected;
    public boolean hasPending;
    public int count;
    public boolean wasActive;
    public long lastAttemptTime;
    public boolean active;

    /**
     * Stores the current activity in wasActive, so each call compares against the previous one.
     * refreshStatus is true on any change or when forced.
     */
    public final LinkDecision evaluate(long currentTime, boolean forceRefresh) {
        boolean currentActive = active || hasPending;
        boolean lastActive = wasActive;
        // Attempt at most once every 30 seconds after going from active to inactive.
        boolean shouldAttempt = lastActive && !currentActive && (lastAttemptTime < 0L || currentTime - lastAttemptTime >= 30_000L);
        // Example: with lastAttemptTime 100000, going inactive at 140000 attempts and stores
        // 140000; going inactive again at 160000 does not, since only 20000 ms have passed.
        if (shouldAttempt) {
            lastAttemptTime = currentTime;
        }
        // Stored only after the attempt check, which needed the old value.
        wasActive = currentActive;
        boolean refreshStatus = forceRefresh || currentActive != lastActive;
        return new LinkDecision(currentActive, shouldAttempt, refreshStatus);
    }
}

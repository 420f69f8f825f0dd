/*
 * An immutable result holder; all three flags are fixed at construction.
 */
package app.call;

/**
 * One LinkState.evaluate result: whether the link counts as constrained now, whether a tier
 * change is due, and whether listeners must hear about the link again.
 */
public final class LinkDecision {
    /**
     * True when active or hasPending was set at the time of the evaluate call.
     */
    public final boolean constrained;
    public final boolean tierChanged;
    /**
     * Also true whenever the evaluate call was forced.
     */
    public final boolean linkChanged;

    public LinkDecision(boolean constrained, boolean tierChanged, boolean linkChanged) {
        this.constrained = constrained;
        this.tierChanged = tierChanged;
        this.linkChanged = linkChanged;
    }
}

/*
 * Immutable pair of blocking flags, one for the outgoing and one for the incoming direction; NONE
 * is a shared instance with both flags clear.
 */
package app.call;

public final class SessionFlags {
    public static final SessionFlags NONE = new SessionFlags(false, false);
    public final boolean outgoingBlocked;
    public final boolean incomingBlocked;

    public SessionFlags(boolean outgoingBlocked, boolean incomingBlocked) {
        this.outgoingBlocked = outgoingBlocked;
        this.incomingBlocked = incomingBlocked;
    }
}

/*
 * Wraps one untyped reference, set once at construction and final from then on.
 */
package androidx.credentials.playservices;

/** Holds the media controller that a default-network change reports to. */
public final class NetworkListenerHolder {
    public final Object a;

    public NetworkListenerHolder(Object a) {
        this.a = a;
    }
}

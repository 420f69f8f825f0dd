/*
 * Groups an engine, a peer endpoint and an initiator flag into one immutable value.
 */
package app.call;

import dev.peldenex.gravity.call.CallEndpoint;
import dev.peldenex.gravity.call.CallEngine;

public final class PeerBinding {
    public final CallEngine call;
    public final CallEndpoint peer;
    public final boolean initiator;

    public PeerBinding(CallEngine call, CallEndpoint peer, boolean initiator) {
        this.call = call;
        this.peer = peer;
        this.initiator = initiator;
    }
}

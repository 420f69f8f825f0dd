/*
 * Runnable for one offer retry to a peer. If the peer is still the engine's entry for its id and
 * is still negotiating, it logs, resends the offer, and schedules the next retry with a count one
 * higher; attempt 0 logs n=1.
 */
package app.call;

import dev.peldenex.gravity.call.CallEndpoint;
import dev.peldenex.gravity.call.CallEngine;

public final class OfferRetryRunnable implements Runnable {
    public final CallEngine engine;
    public final CallEndpoint peer;
    public final int attempt;

    public OfferRetryRunnable(CallEngine engine, CallEndpoint peer, int attempt) {
        this.engine = engine;
        this.peer = peer;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        // The retry is dropped when the peer was replaced under its id or is no longer negotiating.
        if (engine.peers.get(peer.getPeerId()) != peer) return;
        if (!peer.isNegotiating()) return;
        String peerId = peer.getPeerId();
        int attemptCount = attempt + 1;
        engine.logEvent("offer_retry peer=" + peerId + " n=" + attemptCount, null);
        peer.retryOffer();
        engine.scheduleOfferRetry(peer, attemptCount);
    }
}

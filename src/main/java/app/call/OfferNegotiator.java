/*
 * Driven from two sides: renegotiate for this side's own changes and onSignal for the other side's
 * messages. Both paths end in settled, which sends any deferred offer. Remote candidates are
 * queued until remoteSet runs once and are passed straight through after that. This class only
 * ever sets ready and negotiated together, and only to true.
 */
package app.call;

import dev.peldenex.gravity.call.WebRtcPeer;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Offer/answer state of one peer, run on the engine's worker. Signal kinds are "offer", "answer"
 * and "ice" (data {candidate:{candidate, sdpMid, sdpMLineIndex}}). When both sides offer at once,
 * the impolite side ignores the other's offer and the polite side gives way to it.
 */
public final class OfferNegotiator {
    public enum State { STABLE, HAVE_LOCAL_OFFER }

    public State state = State.STABLE;
    /** A renegotiation waits for the exchange in flight. */
    public boolean pending;
    /** Set once the first offer/answer exchange completed; negotiated says the same. */
    public boolean ready;
    public boolean negotiated;
    public final boolean polite;
    public final WebRtcPeer peer;
    /** Remote candidates held until a remote description is set; null after that. */
    public ArrayList<JSONObject> candidates = new ArrayList<>();

    public OfferNegotiator(boolean polite, WebRtcPeer peer) {
        this.polite = polite;
        this.peer = peer;
    }

    /** Creates, sets and sends a new offer; throws when the description cannot be set. */
    public final void offer() {
        // pending is cleared first, because this offer carries every change queued so far.
        pending = false;
        peer.createLocalDescription("offer");
        // The state changes only after the local description is set, so a throw there leaves the
        // state STABLE.
        state = State.HAVE_LOCAL_OFFER;
        peer.sendLocalDescription("offer");
    }

    public final void renegotiate() {
        if (state != State.STABLE) {
            pending = true;
        } else {
            offer();
        }
    }

    public final void onSignal(String kind, JSONObject data) {
        if ("offer".equals(kind)) {
            if (state != State.STABLE) {
                // The impolite side drops the colliding offer and keeps waiting for the answer to
                // its own.
                if (!polite) return;
                // Giving way: the own changes go out again once this exchange is done.
                state = State.STABLE;
                pending = true;
            }
            // Order matters: the remote offer is set and the held candidates are flushed before
            // the answer is created.
            peer.applyRemoteDescription("offer", data);
            remoteSet();
            peer.createLocalDescription("answer");
            peer.sendLocalDescription("answer");
            settled();
        } else if ("answer".equals(kind)) {
            // An answer that arrives with no offer of this side outstanding, such as a late
            // duplicate, is ignored.
            if (state != State.HAVE_LOCAL_OFFER) return;
            peer.applyRemoteDescription("answer", data);
            remoteSet();
            state = State.STABLE;
            settled();
        } else if ("ice".equals(kind) || "candidate".equals(kind)) {
            JSONObject candidate = data.optJSONObject("candidate");
            // A bare candidate object without the wrapper is accepted as it is.
            if (candidate == null) candidate = data;
            if (candidates != null) {
                candidates.add(candidate);
            } else {
                peer.addRemoteCandidate(candidate);
            }
        }
    }

    private void remoteSet() {
        ArrayList<JSONObject> held = candidates;
        // The list is nulled before flushing, so any candidate arriving afterwards goes straight
        // to the peer.
        candidates = null;
        if (held != null) {
            for (JSONObject candidate : held) peer.addRemoteCandidate(candidate);
        }
    }

    private void settled() {
        ready = true;
        negotiated = true;
        // Example: the polite side gave way with pending set, so it sends its own offer as soon as
        // its answer has gone out.
        if (pending) offer();
    }
}

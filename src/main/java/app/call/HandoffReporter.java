/*
 * Holds one engine, one endpoint and the wanted network type. reportHandoff compares that wanted
 * type with the network of the current candidate pair. It logs the outcome and calls onReady on
 * the endpoint when a restart is chosen.
 */
package app.call;

import dev.peldenex.gravity.call.CallEndpoint;
import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.CallSession;
import dev.peldenex.gravity.call.NetworkTypes;

/** Decides whether a peer's network handoff needs an ICE restart, and logs the decision. */
public final class HandoffReporter {
    public final CallEngine call;
    public final CallEndpoint peer;
    public final String networkType;

    public HandoffReporter(CallEngine call, CallEndpoint peer, String networkType) {
        this.call = call;
        this.peer = peer;
        this.networkType = networkType;
    }

    public final void reportHandoff(String peerId, String pairNetwork) {
        // Ignores the report once the session is gone or the endpoint stored under peerId is a
        // different one.
        if (call.session == null || call.peers.get(peerId) != peer) return;
        CallSession.PeerState ps = (CallSession.PeerState) call.session.peerStates.get(peerId);
        // A peer with no stored state is treated as NEW, which never triggers a restart.
        if (ps == null) ps = CallSession.PeerState.NEW;
        String want = networkType;
        String wantNet = NetworkTypes.normalizeNetworkType(want);
        int restart = 0;
        // Only peers past connecting and not closed are considered, and only when the wanted type
        // normalizes to a value.
        if (wantNet != null && ps != CallSession.PeerState.NEW
                && ps != CallSession.PeerState.CONNECTING
                && ps != CallSession.PeerState.CLOSED) {
            String pairNet = NetworkTypes.normalizeNetworkType(pairNetwork);
            // If the pair network is unknown, a restart happens only when the peer is FAILED or
            // DISCONNECTED.
            if (pairNet == null) {
                if (ps == CallSession.PeerState.FAILED
                        || ps == CallSession.PeerState.DISCONNECTED) {
                    restart = 1;
                }
            } else if (!"vpn".equals(pairNet)) {
                // Otherwise a restart happens when the types differ. A wanted "wifi" with a pair
                // on "cellular" gives restart=1, while a match gives 0.
                restart = !pairNet.equals(wantNet) ? 1 : 0;
            }
        }
        call.logEvent("handoff peer=" + peerId + " want=" + (want == null ? "-" : want)
                + " pair_net=" + (pairNetwork == null ? "-" : pairNetwork) + " state=" + ps.value
                + " restart=" + restart, null);
        if (restart != 0) peer.onReady();
    }
}

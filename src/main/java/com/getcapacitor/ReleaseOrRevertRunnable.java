/*
 * Chooses its job by b. The value 2 releases the media controller held in c. Any other value
 * treats a as the engine and c as a peer whose relay is released.
 */
package com.getcapacitor;

import dev.peldenex.gravity.call.CallEndpoint;
import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.CallSession;
import dev.peldenex.gravity.call.WebRtcMediaController;

/**
 * Kind 2 (worker): releases the media of an ended call or preview. Kind 3 (worker), 10 s after a
 * path switch to relay: a peer that still has not connected falls back to every candidate type.
 */
public final class ReleaseOrRevertRunnable implements Runnable {
    public final Object a;
    public final int b;
    public final Object c;

    public ReleaseOrRevertRunnable(Object a, int b, Object c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    @Override
    public final void run() {
        if (b == 2) {
            // A static call, so a is not read on this path.
            CallEngine.releaseMedia((WebRtcMediaController) c);
            return;
        }
        CallEngine engine = (CallEngine) a;
        CallEndpoint peer = (CallEndpoint) c;
        CallSession session = engine.session;
        String pid = peer.getPeerId();
        // Skips the revert when the call has ended, another endpoint has replaced this peer under
        // its id, or the peer has connected in the meantime.
        if (session == null || engine.peers.get(pid) != peer
                || session.peerStates.get(pid) == CallSession.PeerState.CONNECTED) {
            return;
        }
        engine.logEvent("path_switch_revert peer=" + pid, null);
        peer.releaseRelay();
    }
}

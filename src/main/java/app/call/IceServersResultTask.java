package app.call;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;

import dev.peldenex.gravity.call.CallEndpoint;
import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.CallSession;

public final class IceServersResultTask implements Runnable {
    public final CallEngine call;
    public final int generation;
    public final IceConfig result;
    public final boolean restart;

    public IceServersResultTask(CallEngine call, int generation, IceConfig result, boolean restart) {
        this.call = call;
        this.generation = generation;
        this.result = result;
        this.restart = restart;
    }

    @Override
    public void run() {
        CallEngine c = call;
        HashSet<String> pending = c.pendingPeers;
        LinkedHashMap peers = c.peers;
        // A result from an older fetch attempt is discarded.
        if (generation != c.iceGeneration) return;
        c.iceRequested = false;
        if (c.joinRequest == null) return;
        if (result == null) {
            // A failed fetch is retried at most three times, 3 seconds apart; the counter resets
            // after a success.
            if (c.retryCount < 3) {
                c.retryCount++;
                c.logEvent("ice_fetch failed retry n=" + c.retryCount, null);
                c.backgroundQueue.postDelayed(
                        new ActionTask(c, 1),
                        3000L);
            }
        } else {
            c.retryCount = 0;
            c.iceConfig = result;
            // Every peer gets the new servers before any restart, so restarted peers use them.
            for (CallEndpoint peer : (Collection<CallEndpoint>) peers.values()) {
                peer.setIceServers(result.iceServers);
                peer.setMeteredHosts(result.meteredHosts);
            }
            if (c.session != null) {
                // Restart ICE on failed peers and on pending peers that have not been seen yet.
                for (String pid : new ArrayList<String>(peers.keySet())) {
                    SignalListener pc = (CallEndpoint) peers.get(pid);
                    if (pc == null) continue;
                    CallSession.PeerState state =
                            (CallSession.PeerState) c.session.peerStates.get(pid);
                    if (state == null) state = CallSession.PeerState.NEW;
                    String reason = null;
                    if (state == CallSession.PeerState.FAILED) reason = "fresh";
                    else if (pending.contains(pid) && !c.seenPeers.contains(pid)) reason = "late";
                    if (reason == null) continue;
                    // Removed from pending so a later result does not restart it as late again.
                    pending.remove(pid);
                    c.logEvent("ice_restart peer=" + pid + " reason=" + reason, null);
                    pc.onReady();
                }
            }
        }
        // Queued signals are flushed whenever restart is set, including after a failed fetch.
        if (restart && !c.signalingReady) c.flushSignals();
    }
}

/*
 * Applies one ICE-server fetch result. A stale result, or one arriving after the call was left, is
 * dropped; a failure schedules a retry; and a success installs the servers on every peer and then
 * restarts the peers that need it. It reads and updates iceGeneration, iceRequested, retryCount,
 * pendingPeers and seenPeers on CallEngine.
 */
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
        HashSet<String> pending = call.pendingPeers;
        LinkedHashMap peers = call.peers;
        // A result from an older fetch attempt is discarded.
        if (generation != call.iceGeneration) return;
        // iceRequested is cleared only for the current generation, so a stale answer cannot reopen
        // a newer fetch.
        call.iceRequested = false;
        // Once the call has been left, the result is dropped and the final flush below is skipped
        // too.
        if (call.joinRequest == null) return;
        if (result == null) {
            // A failed fetch is retried at most three times, 3 seconds apart; the counter resets
            // after a success.
            if (call.retryCount < 3) {
                // Example: successive failures raise retryCount to 1, 2 and 3, each scheduling an
                // ActionTask 3 s later; a fourth failure schedules nothing.
                call.retryCount++;
                call.logEvent("ice_fetch failed retry n=" + call.retryCount, null);
                call.backgroundQueue.postDelayed(
                        new ActionTask(call, 1),
                        3000L);
            }
        } else {
            call.retryCount = 0;
            call.iceConfig = result;
            // Every peer gets the new servers before any restart, so restarted peers use them.
            for (CallEndpoint peer : (Collection<CallEndpoint>) peers.values()) {
                peer.setIceServers(result.iceServers);
                peer.setMeteredHosts(result.meteredHosts);
            }
            if (call.session != null) {
                // Restart ICE on failed peers and on pending peers that have not been seen yet.
                for (String pid : new ArrayList<String>(peers.keySet())) {
                    // The keys are taken from a copy and each peer is looked up again, so a peer
                    // removed during the loop is skipped.
                    SignalListener pc = (CallEndpoint) peers.get(pid);
                    if (pc == null) continue;
                    CallSession.PeerState state =
                            (CallSession.PeerState) call.session.peerStates.get(pid);
                    // A peer with no recorded state counts as NEW, so it can only be restarted as
                    // a late pending peer.
                    if (state == null) state = CallSession.PeerState.NEW;
                    String reason = null;
                    if (state == CallSession.PeerState.FAILED) reason = "fresh";
                    else if (pending.contains(pid) && !call.seenPeers.contains(pid)) reason = "late";
                    if (reason == null) continue;
                    // Removed from pending so a later result does not restart it as late again.
                    pending.remove(pid);
                    call.logEvent("ice_restart peer=" + pid + " reason=" + reason, null);
                    pc.onReady();
                }
            }
        }
        // Queued signals are flushed whenever restart is set, including after a failed fetch.
        if (restart && !call.signalingReady) call.flushSignals();
    }
}

package app.call;

import dev.peldenex.gravity.call.CallEndpoint;
import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.WebRtcPeer;

import org.json.JSONObject;

import tasks.TileRebindTask;

/** Signal handler for one peer; on close it also clears the engine's per-peer state. */
public final class PeerCloseHandler implements SignalListener {
    public PeerCloseHandler(CallEngine engine, WebRtcPeer peer, String peerId) {
        this.engine = engine;
        this.peer = peer;
        this.peerId = peerId;
    }
    public final CallEngine engine;
    public final WebRtcPeer peer;
    public final String peerId;

    @Override public final void close() {
        // Removing from peers before the loop below means the count passed to setResolutionDivisor
        // excludes this peer.
        engine.peers.remove(peerId);
        engine.remoteTracks.remove(peerId);
        engine.audioLevels.remove(peerId);
        engine.stats.remove(peerId);
        engine.seenPeers.remove(peerId);
        engine.firstConnectedAt.remove(peerId);
        engine.peerStamps.remove(peerId);
        engine.pendingPeers.remove(peerId);
        engine.qualityMonitors.remove(peerId);
        engine.peerNegotiations.remove(peerId);
        engine.firstEventsSeen.remove(peerId);
        engine.statsRates.remove(peerId);
        engine.iceStateLogCounts.remove(peerId);
        // The peer is closed only after all of its engine state is removed.
        peer.close();
        // Each remaining endpoint receives the number of peers left.
        for (CallEndpoint c : engine.peers.values()) c.setResolutionDivisor(engine.peers.size());
        // The layout update is posted to main instead of running on the calling thread.
        engine.main.post(new TileRebindTask(engine, 2));
    }

    @Override public final void onReady() {
        engine.logEvent("ice_restart peer=" + peerId, null);
        // The ICE restart is logged before it is requested.
        peer.onReady();
    }

    @Override public final void onMessage(String type, JSONObject sig) {
        // An offer on an already negotiated peer is a renegotiation.
        if ("offer".equals(type) && peer.negotiator.negotiated) {
            engine.logEvent("renegotiate_in peer=" + peerId, null);
        }
        // Logs the codecs offered in each remote SDP.
        if (sig.has("sdp")) engine.logEvent("sdp_remote " + type + " peer=" + peerId + " v=" + SdpCodecParser.extractCodecs(sig.optString("sdp", "")), null);
        // The signal is always forwarded, whether or not either log line was written.
        peer.onMessage(type, sig);
    }
}

package app.call;

import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.PeerStatsPoller;

/** Stores a peer's speaking level in the engine's per-peer map. */
public final class AudioLevelTask implements Runnable {
    public AudioLevelTask(PeerStatsPoller poller, ee.forgr.capacitor.social.login.SpeakingLevelHolder endpoint, double level) {
        this.poller = poller;
        this.endpoint = endpoint;
        this.level = level;
    }
    public final PeerStatsPoller poller;
    public final ee.forgr.capacitor.social.login.SpeakingLevelHolder endpoint;
    public final double level;

    @Override public final void run() {
        // The key is the poller's peer id. A later level for the same peer overwrites the earlier
        // one.
        String peerId = poller.peer.peerId;
        ((CallEngine.SpeakingLevelListener) endpoint.a).engine.audioLevels.put(peerId, level);
    }
}

/*
 * Carries one level sample from a peer's stats poller into CallEngine.audioLevels. The holder's a
 * must be a SpeakingLevelListener, whose engine receives the value.
 */
package app.call;

import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.PeerStatsPoller;

/** Stores a peer's speaking level in the engine's per-peer map. */
public final class AudioLevelTask implements Runnable {
    public AudioLevelTask(PeerStatsPoller poller, ee.forgr.capacitor.social.login.SpeakingLevelHolder holder, double level) {
        this.poller = poller;
        this.holder = holder;
        this.level = level;
    }
    public final PeerStatsPoller poller;
    public final ee.forgr.capacitor.social.login.SpeakingLevelHolder holder;
    /**
     * The level is stored exactly as given, with no scaling or clamping here.
     */
    public final double level;

    @Override public final void run() {
        // The key is the poller's peer id. A later level for the same peer overwrites the earlier
        // one.
        String peerId = poller.peer.peerId;
        ((CallEngine.SpeakingLevelListener) holder.a).engine.audioLevels.put(peerId, level);
    }
}

/*
 * Turns one WebRTC stats report for a peer into an incoming audio level. It posts an
 * AudioLevelTask carrying that level and the holder to the peer's listener handler.
 */
package dev.peldenex.gravity.call;

import app.call.AudioLevelTask;

import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

/**
 * One audio-level poll of a peer: its incoming audio level (0 when the report has none) goes to
 * the engine's speaking levels on its worker.
 */
public final class PeerStatsPoller implements RTCStatsCollectorCallback {
    public final WebRtcPeer peer;
    public final ee.forgr.capacitor.social.login.SpeakingLevelHolder callback;

    public PeerStatsPoller(WebRtcPeer peer, ee.forgr.capacitor.social.login.SpeakingLevelHolder callback) {
        this.peer = peer;
        this.callback = callback;
    }

    @Override
    public final void onStatsDelivered(RTCStatsReport report) {
        WebRtcPeer.StatsSample sample = new WebRtcPeer.StatsSample();
        // A failure while collecting is only logged, and the task is still posted. It carries
        // whatever the sample holds, or 0.0 when no level was set.
        try {
            WebRtcPeer.collectStats(report, sample);
        } catch (Throwable e) {
            android.util.Log.w("WebRTCPeer", "audio level " + peer.peerId + ": " + e);
        }
        peer.listener.post(new AudioLevelTask(this, callback, sample.audioInLevel == null ? 0.0 : sample.audioInLevel));
    }
}

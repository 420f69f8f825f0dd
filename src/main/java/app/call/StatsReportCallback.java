/*
 * Receives one WebRTC stats report for a peer and parses it into a fresh StatsSample. The sample
 * is then posted to the engine's background queue, wrapped with the peer and binding.
 */
package app.call;

import android.util.Log;

import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.WebRtcPeer;

import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

/** Collects one getStats() report into a {@link WebRtcPeer.StatsSample} and hands it to the engine's queue. */
public final class StatsReportCallback implements RTCStatsCollectorCallback {
    public StatsReportCallback(WebRtcPeer peer, PeerBinding listener) {
        this.peer = peer;
        this.listener = listener;
    }
    public final WebRtcPeer peer;
    public final PeerBinding listener;

    @Override
    public final void onStatsDelivered(RTCStatsReport report) {
        WebRtcPeer.StatsSample sample = new WebRtcPeer.StatsSample();
        try {
            WebRtcPeer.collectStats(report, sample);
        } catch (Throwable e) {
            // A parse failure is only logged; the sample is still posted below, possibly only
            // partly filled.
            Log.w("WebRTCPeer", "pair stats " + peer.peerId + ": " + e);
        }
        ((CallEngine.PeerListener) peer.listener).engine.backgroundQueue
                .post(new com.getcapacitor.plugin.StatsSampleRunnable(peer, listener, sample, 1));
    }
}

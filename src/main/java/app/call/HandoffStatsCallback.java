/*
 * Receives a stats report, lets WebRtcPeer.collectStats fill a new StatsSample from it, and passes
 * that sample's network type, together with the peer id, to the reporter.
 */
package app.call;

import dev.peldenex.gravity.call.WebRtcPeer;

import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

/** Hands the network type of a peer's selected candidate pair to a hand-off check on the worker. */
public final class HandoffStatsCallback implements RTCStatsCollectorCallback {
    public final WebRtcPeer peer;
    public final HandoffReporter reporter;

    public HandoffStatsCallback(WebRtcPeer peer, HandoffReporter reporter) {
        this.peer = peer;
        this.reporter = reporter;
    }

    @Override
    public final void onStatsDelivered(RTCStatsReport report) {
        WebRtcPeer.StatsSample sample = new WebRtcPeer.StatsSample();
        try {
            WebRtcPeer.collectStats(report, sample);
        } catch (Throwable e) {
            // A parse failure is only logged; the report still goes out with whatever networkType
            // the sample holds at that point.
            android.util.Log.w("WebRTCPeer", "handoff stats " + peer.peerId + ": " + e);
        }
        String networkType = sample.networkType;
        // reportHandoff runs later on the listener's queue, not inside this callback.
        peer.listener.post(new Runnable() {
            @Override
            public final void run() {
                reporter.reportHandoff(peer.peerId, networkType);
            }
        });
    }
}

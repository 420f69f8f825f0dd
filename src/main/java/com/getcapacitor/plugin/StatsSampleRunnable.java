/*
 * Processes one stats sample on the current thread by building a StatsReportTask with a callback
 * for peer a and binding b, then running it.
 */
package com.getcapacitor.plugin;

import app.call.PeerBinding;
import app.call.StatsReportCallback;
import app.call.StatsReportTask;

import dev.peldenex.gravity.call.WebRtcPeer;

/** Kind 1 (worker): handles one collected stats sample of a peer. */
public final class StatsSampleRunnable implements Runnable {
    public final WebRtcPeer a;
    public final PeerBinding b;
    public final WebRtcPeer.StatsSample c;
    public final int d;

    public StatsSampleRunnable(WebRtcPeer a, PeerBinding b, WebRtcPeer.StatsSample c, int d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    @Override
    public final void run() {
        // run is called directly, not posted, so the report completes inside this run.
        new StatsReportTask(new StatsReportCallback(a, b), c, b).run();
    }
}

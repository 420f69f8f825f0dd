/*
 * Casts a to CallEngine and asks it for a single forced refresh of all peers.
 */
package androidx.emoji2.text;

import dev.peldenex.gravity.call.CallEngine;

/**
 * Kind 3, 3 s after a join: one forced stats refresh of every peer, whatever the phase, so the
 * first stats and pair lines come early.
 */
public final class StatsRefreshRunnable implements Runnable {
    public final Object a;
    public final int b;

    public StatsRefreshRunnable(Object a, int b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public final void run() {
        CallEngine engine = (CallEngine) a;
        // The refresh is skipped once the call has been left and joinRequest is null again.
        if (engine.joinRequest != null) engine.refreshPeers(null, true);
    }
}

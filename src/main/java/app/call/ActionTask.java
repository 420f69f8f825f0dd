/*
 * Runs one of three actions chosen by kind, casting target to the type that kind expects: 0 logs a
 * CallEngine's current audio route and publishes its state, 1 calls fetchIceServers(false) on a
 * CallEngine, and any other value collapses a Toolbar. A kind paired with the wrong target type
 * fails with ClassCastException.
 */
package app.call;

import androidx.appcompat.widget.Toolbar;

import dev.peldenex.gravity.call.CallEngine;

public final class ActionTask implements Runnable {
    public final int kind;
    public final Object target;

    public ActionTask(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                final CallEngine engine = (CallEngine) target;
                // Without media there is no route to report, so nothing is logged or published.
                if (engine.media != null) {
                    engine.logEvent("route ".concat(engine.media.getCurrentAudioRoute()), null);
                    engine.publishState();
                }
                break;
            case 1:
                final CallEngine engine2 = (CallEngine) target;
                engine2.fetchIceServers(false);
                break;
            default:
                // Collapses the toolbar's expanded action view; does nothing when none is expanded.
                ((Toolbar) target).collapseActionView();
                break;
        }
    }
}

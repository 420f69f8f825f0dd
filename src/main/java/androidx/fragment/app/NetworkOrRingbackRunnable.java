/*
 * Only kinds 1 and 3 have a branch; any other kind returns without doing anything.
 */
package androidx.fragment.app;

import app.call.ToneState;

import dev.peldenex.gravity.NetworkAvailableCallback;
import dev.peldenex.gravity.PushFallbackService;
import dev.peldenex.gravity.ToneStopTask;
import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.CallSession;

/** Runs one of several small tasks, selected by {@code kind}. */
public final class NetworkOrRingbackRunnable implements Runnable {
    public final Object subject;

    public final int kind;

    public NetworkOrRingbackRunnable(Object subject, int kind) {
        this.subject = subject;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                // A default network became available: reconnect the push socket now, with the
                // back-off restarted and any queued reconnect dropped.
                PushFallbackService service = ((NetworkAvailableCallback) subject).service;
                // A stopped service stays stopped; a network event must not bring it back.
                if (service.stopped) return;
                service.retryDelaySec = 2;
                // Passing null clears everything queued on mainHandler, not only reconnects, so
                // any other pending task posted there is dropped as well.
                service.mainHandler.removeCallbacksAndMessages(null);
                service.connect();
                return;
            }
            case 3: {
                // 30 s after a join: the ringback loop stops if the call is still waiting.
                CallEngine engine = (CallEngine) subject;
                CallSession session = engine.session;
                ToneState tones = engine.tonePlayer;
                // All three conditions must hold: a session exists, its state is 3, and a tone
                // player exists; otherwise the ringback is left as it is.
                if (session != null && session.state == 3 && tones != null) {
                    engine.logEvent("ringback_stop t=30s", null);
                    // The stop runs on the tone player's host, posted as ToneStopTask kind 2
                    // rather than run inline.
                    tones.host.post(new ToneStopTask(tones, 2));
                }
                return;
            }
        }
    }
}

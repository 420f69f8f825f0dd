/*
 * Runs one of two timers by kind b: 6 treats a as the signalling socket and reconnects it, while
 * any other kind treats a as a CallEngine and checks the preview.
 */
package androidx.activity;

import app.call.SignalSocket;

import dev.peldenex.gravity.call.CallEngine;

/**
 * Kind 6: the signalling socket's backoff ran out, so it connects again (a no-op once closed).
 * Kind 7: the preview auto-stop, 90 s after the last start; only a preview outside a call stops.
 */
public final class CallTimeoutRunnable implements Runnable {
    public final Object a;
    public final int b;

    public CallTimeoutRunnable(Object a, int b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public final void run() {
        if (b == 6) {
            ((SignalSocket) a).connect();
            return;
        }
        CallEngine engine = (CallEngine) a;
        // A preview opened while a call is in progress (joinRequest set) is left running.
        if (engine.previewOn && engine.joinRequest == null) {
            engine.logEvent("preview_timeout", null);
            engine.stopPreview();
        }
    }
}

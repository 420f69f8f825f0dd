/*
 * Fails a pending screen request from a worker: the engine in a finishes it with the reason
 * "timeout", and then its platform stops the screen cast.
 */
package com.getcapacitor;

import dev.peldenex.gravity.call.CallEngine;

/**
 * Kind 4 (worker): no screen-capture session started within 15 s of the consent, so the request
 * fails with "timeout" and the screen-cast service stops.
 */
public final class ScreenRequestTimeout implements Runnable {
    public final Object a;
    public final int b;

    public ScreenRequestTimeout(Object a, int b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public final void run() {
        CallEngine engine = (CallEngine) a;
        engine.finishScreenRequest(null, "timeout");
        engine.platform.stopScreenCast();
    }
}

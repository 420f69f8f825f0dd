/*
 * Runs on the engine's worker: a is a CallEngine.ScreenSizeSink, and b and c are the width and
 * height stored on its engine. publishState then reports them with the call state.
 */
package org.webrtc;

import dev.peldenex.gravity.call.CallEngine;

/** Kind 1 (worker): the first screen-share frame's rotated size becomes the local screen track's size. */
public final class ScreenSizeRunnable implements Runnable {
    public final Object a;
    public final int b;
    public final int c;
    public final int d;

    public ScreenSizeRunnable(Object a, int b, int c, int d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    @Override
    public final void run() {
        CallEngine engine = ((CallEngine.ScreenSizeSink) a).engine;
        engine.screenWidth = b;
        engine.screenHeight = c;
        engine.publishState();
    }
}

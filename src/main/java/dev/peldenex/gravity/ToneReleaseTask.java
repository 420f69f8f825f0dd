/*
 * Marks the shared ToneState as released, frees and clears its ringTone, and posts
 * CallActionRunnable(state, 0) to state.host to run 500 ms later.
 */
package dev.peldenex.gravity;

import app.call.CallActionRunnable;
import app.call.ToneState;

/**
 * Releases the tones at the end of a call. The cue generator is released 500 ms later, so the
 * 400 ms end beep queued just before this still plays out.
 */
public final class ToneReleaseTask implements Runnable {
    public final ToneState tones;
    public final int kind;

    public ToneReleaseTask(ToneState tones, int kind) {
        this.tones = tones;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ToneState state = tones;
        state.released = true;
        try {
            if (state.ringTone != null) state.ringTone.release();
        } catch (Exception e) {
            cn.jpush.android.ab.g.c("ringback release: ", "CallTones", e);
        }
        // ringTone is cleared even if release threw, so a later ToneStopTask sees null and skips
        // the tone.
        state.ringTone = null;
        state.host.postDelayed(new CallActionRunnable(state, 0), 500L);
    }
}

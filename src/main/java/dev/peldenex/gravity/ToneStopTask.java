/*
 * Stops the shared ringTone without releasing it or clearing the field.
 */
package dev.peldenex.gravity;

import app.call.ToneState;

/** Stops the ringback tone, if one was started. */
public final class ToneStopTask implements Runnable {
    public final ToneState tones;
    public final int kind;

    public ToneStopTask(ToneState tones, int kind) {
        this.tones = tones;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            // The null check covers a stop that runs after ToneReleaseTask cleared ringTone; an
            // exception is caught so it never reaches the running thread.
            if (tones.ringTone != null) tones.ringTone.stopTone();
        } catch (Exception e) {
            cn.jpush.android.ab.g.c("ringback stop: ", "CallTones", e);
        }
    }
}

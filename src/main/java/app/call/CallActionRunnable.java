/*
 * Runs one of two deferred call actions chosen by kind. Kind 0 releases the ToneState's call tone
 * and clears the field. Any other kind re-applies the audio route on a WebRtcMediaController.
 * target must have the type the kind expects, or the cast throws ClassCastException.
 */
package app.call;

import android.media.ToneGenerator;

import dev.peldenex.gravity.call.WebRtcMediaController;

public final class CallActionRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public CallActionRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ToneState state = (ToneState) target;
                try {
                    ToneGenerator tone = state.callTone;
                    if (tone != null) tone.release();
                } catch (Exception ignored) {
                }
                // Cleared even if release threw.
                state.callTone = null;
                break;
            }
            default: {
                WebRtcMediaController media = (WebRtcMediaController) target;
                // Locking on the controller makes the checks and the route update run as one step.
                synchronized (media) {
                    if (media.audioSessionActive && media.routeRetryCount != 0) {
                        media.updateAudioRoute();
                    }
                }
                break;
            }
        }
    }
}

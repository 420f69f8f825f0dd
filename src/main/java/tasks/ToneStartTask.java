/*
 * Starts the ringback tone on a ToneGenerator kept in the shared ToneState. The generator is
 * created on first use and reused by later starts.
 */
package tasks;

import android.media.AudioManager;
import android.media.ToneGenerator;

import app.call.ToneState;

/** Starts the looping ringback tone (phase waiting) unless the tones were released. */
public final class ToneStartTask implements Runnable {
    public final ToneState tones;
    public final int kind;

    public ToneStartTask(ToneState tones, int kind) {
        this.tones = tones;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Once the ToneState is released, no new generator is created and no tone starts.
        if (tones.released) return;
        try {
            // Same stream and volume as the cue tones: voice call, 70 of 100.
            if (tones.ringTone == null) tones.ringTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70);
            tones.ringTone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        } catch (Exception e) {
            cn.jpush.android.ab.g.c("ringback: ", "CallTones", e);
        }
    }
}

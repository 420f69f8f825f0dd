/*
 * Plays one tone on the voice-call stream at volume 70 for durationMs. The ToneGenerator is
 * created once and kept in ToneState for later tones. Any exception is logged and the tone is
 * skipped; if creating the generator fails, callTone stays null and the next run tries again.
 */
package app.call;

import android.media.AudioManager;
import android.media.ToneGenerator;

public final class PlayToneTask implements Runnable {
    public final int durationMs;

    public final int tone;

    public final ToneState owner;

    public PlayToneTask(ToneState owner, int tone, int durationMs) {
        this.owner = owner;
        this.tone = tone;
        this.durationMs = durationMs;
    }

    @Override
    public final void run() {
        ToneState state = this.owner;
        try {
            if (state.callTone == null) {
                state.callTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70);
            }

            state.callTone.startTone(tone, durationMs);
        } catch (Exception e) {
            cn.jpush.android.ab.g.c("cue: ", "CallTones", e);
        }
    }
}

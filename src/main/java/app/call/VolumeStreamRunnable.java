/*
 * Runnable that points an activity's hardware volume keys at the voice call stream when enabled,
 * and back to the default otherwise. It does nothing when the engine's activity reference yields
 * null.
 */
package app.call;

import android.app.Activity;
import android.media.AudioManager;

import dev.peldenex.gravity.call.CallEngine;

public final class VolumeStreamRunnable implements Runnable {
    public final CallEngine engine;
    public final boolean enabled;

    public VolumeStreamRunnable(CallEngine engine, boolean enabled) {
        this.engine = engine;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        boolean inCall = this.enabled;
        Activity activity = engine.activityRef.get();
        if (activity == null) {
            return;
        }
        int stream = inCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.USE_DEFAULT_STREAM_TYPE;
        try {
            // A failure here is logged and swallowed, so it cannot break the thread that runs this
            // task.
            activity.setVolumeControlStream(stream);
        } catch (Exception e) {
            cn.jpush.android.ab.g.c("setVolumeControlStream: ", "NativeCall", e);
        }
    }
}

package app.call;

import android.app.Activity;

import dev.peldenex.gravity.call.CallEngine;

/**
 * Points the foreground activity's volume keys at the voice-call stream during a call, and back to
 * the default stream afterwards.
 */
public final class VolumeStreamRunnable implements Runnable {
    public final CallEngine engine;
    public final boolean enabled;

    public VolumeStreamRunnable(CallEngine engine, boolean enabled) {
        this.engine = engine;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        CallEngine engine = this.engine;
        boolean inCall = this.enabled;
        Activity activity = engine.activityRef.get();
        if (activity == null) {
            return;
        }
        // 0 is the voice-call stream and Integer.MIN_VALUE is Android's default-stream value.
        int stream = inCall ? 0 : Integer.MIN_VALUE;
        try {
            activity.setVolumeControlStream(stream);
        } catch (Exception e) {
            cn.jpush.android.ab.g.c("setVolumeControlStream: ", "NativeCall", e);
        }
    }
}

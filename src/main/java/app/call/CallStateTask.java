/*
 * Applies one boolean to a CallEngine. Kind 0 starts the foreground service only when enabled,
 * then updates the camera in either case. Any other kind stores the microphone wish, toggles the
 * local audio track, and then logs senders and publishes local media and state.
 */
package app.call;

import dev.peldenex.gravity.call.CallEngine;

public final class CallStateTask implements Runnable {
    public final int kind;
    public final boolean enabled;
    public final CallEngine engine;

    public CallStateTask(final int kind, final CallEngine engine, final boolean enabled) {
        this.kind = kind;
        this.engine = engine;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                if (enabled) {
                    engine.startForegroundService();
                }
                engine.updateCamera();
                break;
            default:
                engine.micWanted = enabled;
                // When there is no media, only micWanted is recorded and nothing is published.
                if (engine.media != null) {
                    if (engine.media.audioTrack != null) {
                        engine.media.audioTrack.setEnabled(enabled);
                    }
                    engine.logAllSenders();
                    engine.publishLocalMedia();
                    engine.publishState();
                }
                break;
        }
    }
}

package app.call;

import dev.peldenex.gravity.call.CallEngine;

/**
 * Kind 0 optionally starts the ongoing service and then refreshes the camera; any other kind
 * applies the local audio flag.
 */
public final class CallStateTask implements Runnable {
    public final int kind;
    public final boolean enabled;
    public final CallEngine session;

    public CallStateTask(final int kind, final CallEngine session, final boolean enabled) {
        this.kind = kind;
        this.session = session;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                if (enabled) {
                    session.startForegroundService();
                }
                session.updateCamera();
                break;
            default:
                // The flag is stored even without media. The track, senders and state are touched
                // only when media exists.
                session.micWanted = enabled;
                if (session.media != null) {
                    if (session.media.audioTrack != null) {
                        session.media.audioTrack.setEnabled(enabled);
                    }
                    session.logAllSenders();
                    session.publishLocalMedia();
                    session.publishState();
                }
                break;
        }
    }
}

/*
 * Runs on the engine's worker after a camera switch. a is the CallEngine and c is the media
 * controller the switch ran on.
 */
package org.webrtc;

import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.WebRtcMediaController;

/**
 * Kind 2 (worker): a camera switch finished or failed; the camera in use is logged and shown in the
 * preview or call state. Media that is no longer the engine's is ignored.
 */
public final class CameraSwitchedRunnable implements Runnable {
    public final Object a;
    public final int b;
    public final Object c;

    public CameraSwitchedRunnable(Object a, int b, Object c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    @Override
    public final void run() {
        CallEngine engine = (CallEngine) a;
        WebRtcMediaController media = (WebRtcMediaController) c;
        // A controller replaced since the switch began no longer matches, so a late result logs
        // nothing and publishes nothing.
        if (engine.media != media) return;
        engine.logEvent("camera_switch id=" + media.cameraId + " facing=" + media.getCameraFacing(), null);
        // With no join request only the preview is refreshed. During a call the whole call state
        // is published.
        if (engine.joinRequest == null) {
            engine.emitPreview();
        } else {
            engine.publishState();
        }
    }
}

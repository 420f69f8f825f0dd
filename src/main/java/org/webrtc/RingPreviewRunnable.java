/*
 * Starts the ring screen's camera preview in two steps, chosen by d. Any value but 2 runs on the
 * UI thread with c as the preview result JSON: it starts the renderer, adds a first-frame
 * listener, and posts the d == 2 step to the engine's background queue. That step adds the
 * renderer to the local sinks and to the camera track. previewActive links the steps, being set by
 * the first and checked by the second.
 */
package org.webrtc;

import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.IncomingCallActivity;
import dev.peldenex.gravity.call.WebRtcMediaController;

import org.json.JSONObject;

/**
 * The ring screen's camera preview. Kind 1 (UI thread), with the preview result: on success the
 * renderer starts on the media's EGL context, waits for its first frame and is handed to the
 * worker. Kind 2 (worker): the renderer joins the local sinks and the camera track.
 */
public final class RingPreviewRunnable implements Runnable {
    public final IncomingCallActivity a;
    public final CallEngine b;
    public final Object c;
    public final int d;

    public RingPreviewRunnable(IncomingCallActivity a, CallEngine b, Object c, int d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    @Override
    public final void run() {
        IncomingCallActivity activity = a;
        CallEngine engine = b;
        WebRtcMediaController media = engine.media;
        SurfaceViewRenderer view = activity.previewView;
        if (d == 2) {
            // The screen may have closed meanwhile; then its renderer is released already.
            if (!activity.previewActive) return;
            engine.localSinks.add(view);
            if (media != null && media.localVideoTrack != null) media.localVideoTrack.addSink(view);
            return;
        }
        // A failed result, missing media or view, a preview already running or a finishing screen
        // each stop here, so the renderer is started only once.
        if (!((JSONObject) c).optBoolean("ok") || media == null || view == null || activity.previewActive
                || activity.isFinishing()) {
            return;
        }
        // The renderer shares the media's EGL context, so it can draw frames from the camera track
        // created on that context.
        view.init(media.eglBase.getEglBaseContext(), null);
        activity.frameListener = new com.getcapacitor.PreviewFirstFrameListener(activity);
        view.addFrameListener(activity.frameListener, 1f);
        activity.previewActive = true;
        engine.backgroundQueue.post(new RingPreviewRunnable(activity, engine, null, 2));
    }
}

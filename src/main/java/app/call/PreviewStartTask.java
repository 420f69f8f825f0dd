/*
 * Starts the local camera preview on a CallEngine and reports previewState through the JSON
 * callback. While a join request exists it only reports. Otherwise it restarts a preview held by
 * another id, resets the telemetry sequence, and marks the preview on. It then creates the media
 * controller if there is none, gets a video track, and switches camera facing if asked. Finally it
 * reattaches local sinks, rearms the 90 s preview timeout and updates the camera. Each failure
 * path calls previewFailed and reports previewState(false).
 */
package app.call;

import android.content.Context;
import android.util.Log;

import dev.peldenex.gravity.BackgroundTask;
import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.CallTelemetry;
import dev.peldenex.gravity.call.WebRtcMediaController;

import org.webrtc.Camera2Enumerator;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/** Opens the local camera preview and reports the resulting preview state. */
public final class PreviewStartTask implements Runnable {
    public PreviewStartTask(CallEngine engine, CallEngine.JsonResultListener callback, String diagnosticsId, String requestedFacing) {
        this.engine = engine;
        this.callback = callback;
        this.diagnosticsId = diagnosticsId;
        this.requestedFacing = requestedFacing;
    }
    public final CallEngine engine;
    public final CallEngine.JsonResultListener callback;
    public final String diagnosticsId;
    public final String requestedFacing;
    @Override public final void run() {
        CallEngine e = engine;
        CallEngine.JsonResultListener cb = callback;
        String diagId = diagnosticsId;
        String facing = requestedFacing;
        if (e.joinRequest != null) { cb.onResult(e.previewState(true)); return; }
        // A preview already running for another id is stopped and its media released first.
        if (e.previewOn && e.previewId != null && !e.previewId.equals(diagId)) {
            e.logEvent("preview_restart myid", null);
            e.clearPreview();
            e.releasePreview();
        }
        CallTelemetry telemetry = e.diag;
        long now = System.currentTimeMillis();
        // These fields are changed under the telemetry object's lock; a new attemptId is made only
        // when neither callId nor attemptId is set, while seq and lastTimeMs are reset on every
        // start.
        synchronized (telemetry) {
            if (telemetry.callId == null && telemetry.attemptId == null) {
                telemetry.attemptId = CallTelemetry.newAttemptId();
            }
            telemetry.seq = 0;
            telemetry.lastTimeMs = now;
        }
        e.previewOn = true;
        // The stored id is what a later start with a different id compares against to take the
        // restart branch above.
        e.previewId = diagId;
        if (e.media == null) {
            // A leftover previous controller is unlinked from the engine before releaseMedia, so
            // the engine no longer refers to it once a new one is created.
            if (e.previousMedia != null && e.previousMedia != e.media) {
                WebRtcMediaController old = e.previousMedia;
                e.previousMedia = null;
                CallEngine.releaseMedia(old);
            }
            WebRtcMediaController created;
            try {
                Context context = e.platform.appContext;
                // A missing app context is thrown here so that it takes the same failure path as a
                // constructor error.
                if (context == null) {
                    throw new IllegalStateException("engine used before attach()");
                }
                created = new WebRtcMediaController(context);
            } catch (Throwable error) {
                Log.w("NativeCall", "preview media failed: " + error);
                e.previewFailed();
                cb.onResult(e.previewState(false));
                return;
            }
            e.media = created;
            // The diagnostics sink and camera-switch listener are set only on a newly created
            // controller.
            created.diagSink = new CallLogConsumer(e);
            created.cameraSwitchListener = new BackgroundTask(e, 3, created);
        }
        WebRtcMediaController media = e.media;
        VideoTrack track = media.ensureVideoTrack(diagId);
        if (track == null) { e.previewFailed(); cb.onResult(e.previewState(false)); return; }
        // The key joins the id and the track id, so id "d1" and track "v0" give "d1/v0".
        e.videoTracks.put(diagId + "/" + track.id(), track);
        if (facing != null && !facing.equals(media.getCameraFacing())) {
            // Switch to the first camera with the requested facing; if none matches, keep the current one.
            String cameraId = null;
            try {
                Camera2Enumerator enumerator = media.getCameraEnumerator();
                if (enumerator != null) {
                    // Any facing other than "back" searches the front-facing cameras.
                    boolean wantBack = "back".equals(facing);
                    for (String name : enumerator.getDeviceNames()) {
                        boolean accept = wantBack ? enumerator.isBackFacing(name) : enumerator.isFrontFacing(name);
                        if (accept) { cameraId = name; break; }
                    }
                }
            } catch (Exception ignored) {}
            if (cameraId != null) media.switchCamera(cameraId);
        }
        // Re-attach every local sink to the preview track.
        for (VideoSink sink : e.localSinks) {
            // Removal and addition are wrapped separately, so a failed removal does not stop the
            // add.
            try { track.removeSink(sink); } catch (Exception ignored) {}
            try { track.addSink(sink); } catch (Exception ignored) {}
        }
        // Cancelling before posting keeps a single pending previewTimeout, due 90 s after the
        // latest start.
        e.backgroundQueue.remove(e.previewTimeout);
        e.backgroundQueue.postDelayed(e.previewTimeout, 90000L);
        // visible is 1 when the app is in the foreground or the ringing screen is visible,
        // otherwise 0.
        e.logEvent("preview_start facing=" + media.getCameraFacing()
            + " visible=" + (e.foreground || e.ringingVisible ? 1 : 0), null);
        e.updateCamera();
        cb.onResult(e.previewState(e.previewOn));
    }
}

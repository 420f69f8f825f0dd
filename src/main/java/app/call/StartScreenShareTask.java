/*
 * Starts sharing the screen into a call from a media-projection intent. With a session and a media
 * controller, it either reuses an existing screen track or builds a capturer, video source,
 * texture helper and track. It then registers the track, adds it to every peer, may pause the
 * camera, and publishes the change. Each path ends with one finishScreenRequest call that reports
 * a track id or an error, and the failure paths also stop the screen cast.
 */
package app.call;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;

import dev.peldenex.gravity.call.CallEndpoint;
import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.WebRtcMediaController;

import java.util.Iterator;
import java.util.UUID;

import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoTrack;

import tasks.TileRebindTask;

public final class StartScreenShareTask implements Runnable {
    public final boolean dualMode;
    public final Intent intent;
    public final CallEngine engine;

    public StartScreenShareTask(CallEngine engine, boolean dualMode, Intent intent) {
        this.engine = engine;
        this.dualMode = dualMode;
        this.intent = intent;
    }

    @Override
    public final void run() {
        WebRtcMediaController media = engine.media;
        if (engine.session != null && media != null) {
            MediaStreamTrack existing = media.screenVideoTrack;
            // An existing screen track means sharing is already on, so the request is answered
            // with that track's id and nothing is rebuilt.
            if (existing != null) {
                engine.finishScreenRequest(existing.id(), null);
                return;
            }
            engine.camChangedDuringScreen = dualMode;
            engine.firstScreenFrame = false;
            // The listener is passed to the capturer as its projection callback, so a stop from
            // the system reaches the engine.
            ProjectionStopListener listener = new ProjectionStopListener(engine);
            Context appContext = media.appContext;
            PeerConnectionFactory factory = media.peerConnectionFactory;
            VideoTrack track = media.screenVideoTrack;
            if (track == null) {
                try {
                    media.screenCapturer =
                            new ScreenCapturerAndroid(intent, listener);
                    // The argument true marks the source as a screencast.
                    media.screenVideoSource = factory.createVideoSource(true);
                    // The helper gives the capturer a texture thread that shares the media
                    // controller's EGL context.
                    SurfaceTextureHelper helper =
                            SurfaceTextureHelper.create("gv-screen",
                                    media.eglBase.getEglBaseContext());
                    media.screenSurfaceHelper = helper;
                    media.screenCapturer.initialize(
                            helper, appContext, media.screenVideoSource.getCapturerObserver());
                    DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
                    // Scale so the longer side is at most 2560 px, keeping even dimensions.
                    float scale = Math.min(1.0f, 2560f / Math.max(metrics.widthPixels, metrics.heightPixels));
                    // Example: a 1080x2400 display gives scale 1 and a 1080x2400 capture, while
                    // 1600x3200 gives scale 0.8 and 1280x2560. The & ~1 clears the low bit to make
                    // each side even, and the floor of 2 keeps tiny results valid.
                    int w = Math.max(2, Math.round(metrics.widthPixels * scale) & ~1);
                    int h = Math.max(2, Math.round(metrics.heightPixels * scale) & ~1);
                    // Frames are requested at 15 per second.
                    media.screenCapturer.startCapture(w, h, 15);
                    media.screenVideoTrack =
                            factory.createVideoTrack("screen-" + UUID.randomUUID(),
                                    media.screenVideoSource);
                    media.screenVideoTrack.setEnabled(true);
                    track = media.screenVideoTrack;
                } catch (Exception e) {
                    Log.w("WebRTCMedia", "startScreen: " + e);
                    media.releaseScreenCapture();
                    track = null;
                }
            }
            // The failure path also stops the screen cast, just as the no-session path does.
            if (track == null) {
                engine.emitError("media_unavailable");
                engine.finishScreenRequest(null, "media_unavailable");
                engine.platform.stopScreenCast();
                return;
            }
            // Tracks are keyed by the local participant id and the track id, for example
            // "u1.d7/screen-" followed by the UUID.
            engine.videoTracks.put(engine.myPid + "/" + track.id(), track);
            try {
                track.addSink(engine.screenSizeSink);
            } catch (Exception e2) {
                // ignore sink attach failure
            }
            Iterator<CallEndpoint> it = engine.peers.values().iterator();
            while (it.hasNext()) {
                CallEndpoint endpoint = it.next();
                // Each peer gets the track, and an offer retry is then scheduled so that it
                // renegotiates with the new track.
                endpoint.addLocalTrack(track, engine.myPid, true);
                engine.scheduleOfferRetry(endpoint, 0);
            }
            // Without dual mode the camera is turned off. camPausedByScreen remembers whether the
            // camera had been wanted.
            if (!dualMode) {
                engine.camPausedByScreen = engine.camWanted;
                engine.camWanted = false;
                engine.updateCamera();
            }
            // Publishing, logging, answering the request and publishing state happen only after
            // every peer has the track.
            engine.publishLocalMedia();
            engine.logEvent("screen_track id=" + track.id() + " dual=" + dualMode, null);
            engine.finishScreenRequest(track.id(), null);
            engine.publishState();
            // Tile rebinding is posted to the engine's main handler instead of running on this
            // thread.
            engine.main.post(new TileRebindTask(engine, 2));
            return;
        }
        // No session or no media controller: reject with "no_session" and stop the screen cast.
        engine.finishScreenRequest(null, "no_session");
        engine.platform.stopScreenCast();
    }
}

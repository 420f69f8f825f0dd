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

import tasks.LayoutRunnable;

/**
 * Every path resolves the screen-share request: with a track id, with "media_unavailable", or with
 * "no_session".
 */
public final class StartScreenShareTask implements Runnable {
    public final boolean dualMode;
    public final Intent intent;
    public final CallEngine session;

    public StartScreenShareTask(CallEngine session, boolean dualMode, Intent intent) {
        this.session = session;
        this.dualMode = dualMode;
        this.intent = intent;
    }

    @Override
    public final void run() {
        CallEngine engine = this.session;
        boolean dualMode = this.dualMode;
        Intent intent = this.intent;
        WebRtcMediaController media = engine.media;
        if (engine.session != null && media != null) {
            WebRtcMediaController controller = (WebRtcMediaController) media;
            MediaStreamTrack existing = controller.screenVideoTrack;
            // Already sharing, so resolve with the existing track id and change nothing else.
            if (existing != null) {
                engine.finishScreenRequest(existing.id(), null);
                return;
            }
            engine.camChangedDuringScreen = dualMode;
            engine.firstScreenFrame = false;
            ProjectionStopListener listener = new ProjectionStopListener(engine);
            WebRtcMediaController controller2 = (WebRtcMediaController) media;
            Context appContext = controller2.appContext;
            PeerConnectionFactory factory = controller2.peerConnectionFactory;
            VideoTrack track = controller2.screenVideoTrack;
            if (track == null) {
                try {
                    controller2.screenCapturer =
                            new ScreenCapturerAndroid(intent, listener);
                    controller2.screenVideoSource = factory.createVideoSource(true);
                    SurfaceTextureHelper helper =
                            SurfaceTextureHelper.create("gv-screen",
                                    controller2.eglBase.getEglBaseContext());
                    controller2.screenSurfaceHelper = helper;
                    controller2.screenCapturer.initialize(
                            helper, appContext, controller2.screenVideoSource.getCapturerObserver());
                    DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
                    // Scale so the longer side is at most 2560 px, keeping even dimensions.
                    float scale = Math.min(1.0f, 2560f / Math.max(metrics.widthPixels, metrics.heightPixels));
                    // For example 1440x3200 gives scale 0.8, which yields 1152x2560. & ~1 clears
                    // the low bit, and the floor of 2 avoids a zero size.
                    int w = Math.max(2, Math.round(metrics.widthPixels * scale) & ~1);
                    int h = Math.max(2, Math.round(metrics.heightPixels * scale) & ~1);
                    // Captures at 15 frames per second.
                    controller2.screenCapturer.startCapture(w, h, 15);
                    controller2.screenVideoTrack =
                            factory.createVideoTrack("screen-" + UUID.randomUUID(),
                                    controller2.screenVideoSource);
                    controller2.screenVideoTrack.setEnabled(true);
                    track = controller2.screenVideoTrack;
                } catch (Exception e) {
                    Log.w("WebRTCMedia", "startScreen: " + e);
                    controller2.releaseScreenCapture();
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
            // The local screen track is keyed as "<localPid>/<trackId>" in the same map used for
            // remote tracks.
            engine.videoTracks.put(engine.myPid + "/" + track.id(), track);
            try {
                // A sink failure is ignored and the track is still published to peers.
                track.addSink(engine.screenSizeSink);
            } catch (Exception e2) {
                // ignore sink attach failure
            }
            Iterator<CallEndpoint> it = engine.peers.values().iterator();
            while (it.hasNext()) {
                CallEndpoint endpoint = (CallEndpoint) it.next();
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
            engine.publishLocalMedia();
            engine.logEvent("screen_track id=" + track.id() + " dual=" + dualMode, null);
            engine.finishScreenRequest(track.id(), null);
            engine.publishState();
            engine.main.post(new LayoutRunnable(engine, 2));
            return;
        }
        // No session or no media controller: reject with "no_session" and stop the screen cast.
        session.finishScreenRequest(null, "no_session");
        session.platform.stopScreenCast();
    }
}

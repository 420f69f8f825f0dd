/*
 * Applies a camera on/off request to the call engine as a queued Runnable. The wish is stored on
 * the engine first. Only when both a session and a media controller exist does switching on create
 * a local video track, and only if there is none yet. That track is attached to every peer, each
 * with an immediate offer retry. In either direction the engine then updates its camera and logs
 * every sender.
 */
package app.call;

import dev.peldenex.gravity.call.CallEndpoint;
import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.WebRtcMediaController;

import java.util.Iterator;

import org.webrtc.VideoTrack;

public final class SetCameraTask implements Runnable {
    public final boolean enabled;
    public final CallEngine engine;

    public SetCameraTask(CallEngine engine, boolean enabled) {
        this.engine = engine;
        this.enabled = enabled;
    }

    /**
     * camWanted is recorded first, even when there is no session or media.
     */
    @Override
    public final void run() {
        engine.camWanted = enabled;
        WebRtcMediaController media = engine.media;
        if (engine.session != null && media != null) {
            if (enabled) {
                // A camera track is created and added to every peer only when none exists yet.
                // updateCamera and probeAllSenders run both for on and for off.
                if (media.localVideoTrack == null) {
                    String localPid = engine.myPid;
                    // A null track leaves every peer untouched, though updateCamera still runs
                    // below.
                    VideoTrack track = media.ensureVideoTrack(localPid);
                    if (track != null) {
                        Iterator<CallEndpoint> it = engine.peers.values().iterator();
                        while (it.hasNext()) {
                            CallEndpoint endpoint = it.next();
                            endpoint.addLocalTrack(track, engine.myPid, false);
                            engine.scheduleOfferRetry(endpoint, 0);
                        }
                    }
                }
            }
            engine.updateCamera();
            engine.logAllSenders();
        }
    }
}

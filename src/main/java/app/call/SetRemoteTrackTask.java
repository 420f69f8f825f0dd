package app.call;

import dev.peldenex.gravity.call.CallEndpoint;
import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.WebRtcMediaController;

import java.util.Iterator;

import org.webrtc.VideoTrack;

public final class SetRemoteTrackTask implements Runnable {
    public final boolean enabled;
    public final CallEngine session;

    public SetRemoteTrackTask(CallEngine session, boolean enabled) {
        this.session = session;
        this.enabled = enabled;
    }

    /**
     * cameraWanted is recorded first, even when there is no session or media.
     */
    @Override
    public final void run() {
        CallEngine engine = this.session;
        boolean enabled = this.enabled;
        engine.camWanted = enabled;
        WebRtcMediaController media = engine.media;
        if (engine.session != null && media != null) {
            if (enabled) {
                WebRtcMediaController controller = (WebRtcMediaController) media;
                // A camera track is created and added to every peer only when none exists yet.
                // updateCamera and probeAllSenders run both for on and for off.
                if (controller.localVideoTrack == null) {
                    String localPid = engine.myPid;
                    VideoTrack track = controller.ensureVideoTrack(localPid);
                    if (track != null) {
                        Iterator<CallEndpoint> it = engine.peers.values().iterator();
                        while (it.hasNext()) {
                            CallEndpoint endpoint = (CallEndpoint) it.next();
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

/*
 * Applies a speaker on or off choice to the call's media controller and sets videoPreferred. Audio
 * is re-routed at once only while an audio session is active. It then logs the resulting route and
 * publishes engine state. It does nothing without a media controller.
 */
package app.call;

import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.WebRtcMediaController;

public final class SpeakerRouteTask implements Runnable {
    public final CallEngine call;
    public final boolean speaker;

    public SpeakerRouteTask(CallEngine call, boolean speaker) {
        this.call = call;
        this.speaker = speaker;
    }

    @Override
    public final void run() {
        CallEngine engine = this.call;
        boolean speakerOn = this.speaker;
        WebRtcMediaController media = engine.media;
        if (media == null) return;
        media.speakerPreferred = speakerOn;
        media.videoPreferred = true;
        if (media.audioSessionActive) media.updateAudioRoute();
        engine.logEvent("route " + media.getCurrentAudioRoute() + " (speaker=" + speakerOn + ")", null);
        engine.publishState();
    }
}

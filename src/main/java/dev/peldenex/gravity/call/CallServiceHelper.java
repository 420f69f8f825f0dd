/*
 * Call-engine helpers. One starts a named thread for a DeliveryTask. One builds a WebRtcPeer from
 * a media controller's current tracks and settings. One stops the screen-cast service through the
 * stored application context. appContext must be set before stopScreenCast does anything, and
 * createSession needs a non-null media controller with its factory, codec registry and network
 * monitor in place.
 */
package dev.peldenex.gravity.call;

import android.content.Context;
import android.content.Intent;

import delivery.DeliveryTask;

import dev.peldenex.gravity.ScreenCastService;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.MediaStreamTrack;

/** Background-thread launch and WebRTC session helpers. */
public final class CallServiceHelper {
    /**
     * Volatile, so a context assigned on one thread is visible to stopScreenCast on another; while
     * it is null, stopScreenCast does nothing.
     */
    public volatile Context appContext;

    /** Fire-and-forget thread running a {@link DeliveryTask}; skipped when url or bearer is missing. */
    public static void startDeliveryThread(String url, String bearer, String id) {
        if (url == null || bearer == null) return;
        // The thread name carries the id, so id "42" gives "gravity-42"; a null id makes concat
        // throw NullPointerException.
        new Thread(new DeliveryTask(url, bearer, id, 1), "gravity-".concat(id)).start();
    }

    public final WebRtcPeer createSession(
            WebRtcMediaController media,
            List iceServers,
            String localPid,
            String peerId,
            boolean willCreateOffer,
            CallEngine.PeerListener listener
    ) {
        // Only existing tracks are added, in the order audio, camera video, screen video; if all
        // three are null, the peer gets an empty list.
        ArrayList<MediaStreamTrack> sources = new ArrayList<>();
        if (media.audioTrack != null) {
            sources.add(media.audioTrack);
        }
        if (media.localVideoTrack != null) {
            sources.add(media.localVideoTrack);
        }
        if (media.screenVideoTrack != null) {
            sources.add(media.screenVideoTrack);
        }
        // localPid fills two separate parameters.
        return new WebRtcPeer(
                media.peerConnectionFactory,
                media.codecRegistry,
                media.captureHeight,
                media.networkMonitor.cellularOnly,
                iceServers,
                localPid,
                peerId,
                willCreateOffer,
                sources,
                localPid,
                listener
        );
    }

    public final void stopScreenCast() {
        Context context = appContext;
        if (context != null) {
            try {
                // Any exception from stopService is ignored, so the caller's teardown goes on.
                context.stopService(new android.content.Intent(context, ScreenCastService.class));
            } catch (Exception ignored) {}
        }
    }
}

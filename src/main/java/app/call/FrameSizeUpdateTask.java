/*
 * Carries one frame-size report from a peer's sink into CallEngine.remoteTracks. The sink's owner
 * supplies the peer id, its key supplies the track sid, and the owner's listener, cast to
 * PeerListener, supplies the engine.
 */
package app.call;

import dev.peldenex.gravity.call.CallEndpoint.EventSink;
import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.CallEngine.PeerListener;
import dev.peldenex.gravity.call.WebRtcPeer;
import dev.peldenex.gravity.call.WebRtcPeer.FrameSizeSink;

import java.util.Map;

/**
 * Stores a track's video frame size in the CallEngine's per-peer track table,
 * keyed by [peerId, sid], and emits the engine state. Does nothing once the
 * peer is closed.
 */
public final class FrameSizeUpdateTask implements Runnable {

    public final FrameSizeSink target;
    public final int width;
    public final int height;

    public FrameSizeUpdateTask(FrameSizeSink sink, int videoWidth, int videoHeight) {
        target = sink;
        width = videoWidth;
        height = videoHeight;
    }

    @Override
    public void run() {
        // Sizes reported after the peer closes are ignored.
        if (target.owner.closed) return;
        WebRtcPeer peer = target.owner;
        EventSink parent = peer.listener;
        String peerId = target.owner.peerId;
        String sid = target.key;
        // The peer's listener must be a PeerListener, or this cast fails.
        CallEngine engine = ((PeerListener) parent).engine;
        // remoteTracks maps each peer id to a map from track sid to that track's size array.
        Map<String, int[]> peerSizes = engine.remoteTracks.get(peerId);
        // Sizes are stored only for a peer and track already in the table; unknown entries are
        // dropped, never created.
        if (peerSizes == null) return;
        int[] track = peerSizes.get(sid);
        if (track == null) return;
        // The shared array is updated in place, with index 0 for width and 1 for height, so
        // readers of the table see the new size.
        track[0] = width;
        // Example: a 1280x720 report sets track[0] to 1280 and track[1] to 720.
        track[1] = height;
        // State is emitted only after a size was actually written.
        engine.publishState();
    }
}

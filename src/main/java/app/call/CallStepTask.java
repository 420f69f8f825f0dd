/*
 * Wraps one of three CallEngine steps as a Runnable so it can be posted and run later. The kind
 * given to the constructor picks the step. The engine is the shared state that each step reads or
 * updates.
 */
package app.call;

import android.util.Log;

import java.util.ArrayList;

import dev.peldenex.gravity.call.CallEndpoint;
import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.WebRtcMediaController;

public final class CallStepTask implements Runnable {
    public final int kind;
    public final CallEngine call;

    public CallStepTask(CallEngine call, int kind) {
        this.kind = kind;
        this.call = call;
    }

    @Override
    public final void run() {
        // Kind 0 records the fgs refusal, kind 1 pushes captureHeight to every peer, and any other
        // kind asks the engine to stop an idle preview.
        switch (kind) {
            case 0: {
                CallEngine engine = this.call;
                // Marks the foreground service as not running, so later code that checks the flag
                // sees the refusal.
                engine.foregroundServiceStarted = false;
                engine.logEvent("fgs refused", null);
                return;
            }
            case 1: {
                CallEngine engine = this.call;
                WebRtcMediaController media = engine.media;
                // Without a media controller there is no capture height to read or push.
                if (media == null) {
                    return;
                }
                int captureHeight = 0;
                try {
                    // A zero or negative value means there is nothing to push; any failure aborts
                    // silently.
                    captureHeight = media.captureHeight;
                    if (captureHeight <= 0) return;
                } catch (Throwable ignored) {
                    return;
                }
                // Copies the peer map's values first, so the loop walks a snapshot; peers added or
                // removed meanwhile do not disturb the iteration.
                ArrayList peers = new ArrayList(engine.peers.values());
                int peerIndex = 0;
                int peerCountItem = peers.size();
                while (peerIndex < peerCountItem) {
                    Object peerObject = peers.get(peerIndex);
                    ++peerIndex;
                    CallEndpoint peer = (CallEndpoint) peerObject;
                    // A failure on one peer is logged under the NativeCall tag and the loop moves
                    // on, so the remaining peers still get the height.
                    try {
                        peer.setCaptureHeight(captureHeight);
                    } catch (Throwable thrown) {
                        Log.w("NativeCall", "setCaptureHeight " + peer.getPeerId() + ": " + thrown);
                    }
                }
                return;
            }
            default: {
                CallEngine engine = this.call;

                // Runs on whatever thread the task is posted to.
                engine.stopPreview();
            }
        }
    }
}

/*
 * Engine task with two kinds. Kind 0 stops a screen share on behalf of the service. Any other kind
 * reads the media controller's cellular-only flag and pushes it to every peer endpoint.
 */
package app.call;

import dev.peldenex.gravity.call.CallEndpoint;
import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.WebRtcMediaController;

import java.util.ArrayList;

public final class NotifyStateTask implements Runnable {
    public final int kind;
    public final CallEngine engine;

    public NotifyStateTask(CallEngine engine, int kind) {
        this.engine = engine;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.engine.stopScreenShare("service");
                break;

            default:
                notifyServiceState();
                break;
        }
    }

    private void notifyServiceState() {
        // Without a media controller nothing is pushed to the peers.
        if (engine.media == null) {
            return;
        }
        WebRtcMediaController media = engine.media;
        boolean cellularOnly = false;
        if (media != null) {
            try {
                // Any failure reading the flag leaves it false.
                cellularOnly = media.networkMonitor.cellularOnly;
            } catch (Throwable ignored) {
            }
        }
        // The peers are copied into a list first, so a peer added or removed during setCellular
        // does not disturb the loop.
        for (CallEndpoint pc : new ArrayList<>(engine.peers.values())) {
            pc.setCellular(cellularOnly);
        }
    }
}

/*
 * Sets the call's tile background transparency from a queued Runnable: ensureTiles supplies the
 * tile host, the flag is written onto it, and the background is redrawn.
 */
package app.call;

import dev.peldenex.gravity.call.CallEngine;

public final class WebTransparencyTask implements Runnable {
    public final CallEngine call;
    public final boolean transparent;

    public WebTransparencyTask(CallEngine call, boolean transparent) {
        this.call = call;
        this.transparent = transparent;
    }

    @Override
    public final void run() {
        TileHost tiles = call.ensureTiles();
        // Without tiles this does nothing. The tiles are assumed to be a TileManager.
        if (tiles != null) {
            TileManager manager = (TileManager) tiles;
            // Written before updateBackground so the redraw reads the new value.
            manager.webTransparent = transparent;
            manager.updateBackground();
        }
    }
}

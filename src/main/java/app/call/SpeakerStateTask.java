package app.call;

import dev.peldenex.gravity.call.CallEngine;

public final class SpeakerStateTask implements Runnable {
    public final CallEngine call;
    public final boolean speaker;

    public SpeakerStateTask(CallEngine call, boolean speaker) {
        this.call = call;
        this.speaker = speaker;
    }

    @Override
    public final void run() {
        TileHost tiles = call.ensureTiles();
        // Without tiles this does nothing. The tiles are assumed to be a TileManager.
        if (tiles != null) {
            TileManager manager = (TileManager) tiles;
            manager.tilesActive = speaker;
            manager.updateBackground();
        }
    }
}

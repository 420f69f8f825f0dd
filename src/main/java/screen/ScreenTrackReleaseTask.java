/*
 * Asks the engine's TileManager to detach the given track from its tiles. engine.tiles is read
 * when the task runs, not when it is posted, so tiles removed in between are skipped.
 */
package screen;

import app.call.TileManager;

import dev.peldenex.gravity.call.CallEngine;

import org.webrtc.VideoTrack;

/** Main thread, kind 2: unbinds the stopped screen track from every video tile showing it. */
public final class ScreenTrackReleaseTask implements Runnable {
    public final CallEngine engine;
    public final int kind;
    public final VideoTrack track;

    public ScreenTrackReleaseTask(CallEngine engine, int kind, VideoTrack track) {
        this.engine = engine;
        this.kind = kind;
        this.track = track;
    }

    @Override
    public final void run() {
        TileManager tiles = engine.tiles;
        if (tiles != null) tiles.detachTrack(track);
    }
}

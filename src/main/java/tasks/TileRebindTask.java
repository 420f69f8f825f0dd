/*
 * Wraps engine.rebindTiles as a Runnable so it can be posted. kind is kept on the task, but run
 * ignores it.
 */
package tasks;

import dev.peldenex.gravity.call.CallEngine;

/** Main thread, kind 2: rebinds the video tiles to the tracks their ids now resolve to. */
public final class TileRebindTask implements Runnable {
    public final CallEngine engine;
    public final int kind;

    public TileRebindTask(CallEngine engine, int kind) {
        this.engine = engine;
        this.kind = kind;
    }

    @Override
    public final void run() {
        engine.rebindTiles();
    }
}

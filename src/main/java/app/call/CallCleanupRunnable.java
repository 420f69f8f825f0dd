/*
 * Runnable that tears down a call's visible and media state. It removes every tile, turns off
 * showing over the lock screen for the activity, and hands the media controller to the engine's
 * background queue. Each of the three steps is skipped when its own target is null.
 */
package app.call;

import android.app.Activity;

import dev.peldenex.gravity.MainActivity;
import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.WebRtcMediaController;

public final class CallCleanupRunnable implements Runnable {
    public final CallEngine callEngine;
    public final TileManager tiles;
    public final Activity activity;
    // Media captured when this was scheduled, not read from the engine at run time.
    public final WebRtcMediaController mediaEngine;

    public CallCleanupRunnable(CallEngine engine, TileManager tileManager, Activity activity, WebRtcMediaController media) {
        this.callEngine = engine;
        this.tiles = tileManager;
        this.activity = activity;
        this.mediaEngine = media;
    }

    @Override
    public final void run() {
        if (tiles != null) {
            tiles.removeAllTiles();
        }
        if (this.activity != null) {
            MainActivity.setShowOverLockScreen(this.activity, false);
        }
        if (this.mediaEngine != null) {
            // Only the media step leaves the calling thread; it runs later on the background
            // queue, using the media captured at construction.
            this.callEngine.backgroundQueue.post(new com.getcapacitor.ReleaseOrRevertRunnable(this.callEngine, 2, this.mediaEngine));
        }
    }
}

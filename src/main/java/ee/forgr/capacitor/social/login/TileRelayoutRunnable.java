/*
 * Runs on the main thread: a is the CallEngine and c is the activity the tiles should belong to.
 * When tiles exist but were built for another activity, the engine's tile fields are cleared and
 * those tiles are removed. layoutTiles then runs in every case.
 */
package ee.forgr.capacitor.social.login;

import android.app.Activity;

import app.call.TileManager;

import dev.peldenex.gravity.call.CallEngine;

import java.lang.ref.WeakReference;

/**
 * Kind 3 (main thread), when the NativeCall plugin loads in an activity: tiles built in another
 * activity are dropped, and the tiles are laid out again in this one's WebView.
 */
public final class TileRelayoutRunnable implements Runnable {
    public final Object a;
    public final int b;
    public final Object c;

    public TileRelayoutRunnable(Object a, int b, Object c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    @Override
    public final void run() {
        CallEngine engine = (CallEngine) a;
        TileManager tiles = engine.tiles;
        // A tilesActivity whose referent is null also differs from a non-null c, so tiles whose
        // activity was collected are dropped as well.
        if (tiles != null && engine.tilesActivity.get() != c) {
            engine.tiles = null;
            engine.tilesLaidOut = false;
            engine.tilesActivity = new WeakReference<>((Activity) null);
            tiles.removeAllTiles();
        }
        engine.layoutTiles();
    }
}

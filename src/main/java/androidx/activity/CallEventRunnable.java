/*
 * Runs one deferred call task chosen by kind b, with a as its untyped subject cast to whatever
 * that kind expects. Kind and subject must be paired by the poster, since a mismatch fails with a
 * ClassCastException when the task runs.
 */
package androidx.activity;

import app.call.CallStepTask;
import app.call.RingDiagnostics;
import app.call.TileManager;

import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.IncomingCallActivity;

/**
 * Kind 4: the ring screen was drawn; reports how long the ring took to show. Kind 5 (main thread):
 * removes the tiles of a dropped tile manager. Kind 6: the camera's capture height changed, so the
 * engine pushes it to every peer.
 */
public final class CallEventRunnable implements Runnable {
    public final Object a;
    public final int b;

    public CallEventRunnable(Object a, int b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public final void run() {
        switch (b) {
            case 4: {
                IncomingCallActivity activity = (IncomingCallActivity) a;
                // The delay is -1 when the activity holds no pending call data or that data names
                // a different call id.
                RingDiagnostics.report(activity, activity.callData, "shown mode=native dt_ms="
                        + RingDelay.millisSinceReceived(activity.callId, System.currentTimeMillis(), activity.callData));
                return;
            }
            case 5:
                ((TileManager) a).removeAllTiles();
                return;
            // Every kind other than 4 and 5 lands here and posts CallStepTask step 1 to the
            // engine's worker queue instead of doing the work inline.
            default: {
                CallEngine engine = (CallEngine) a;
                engine.backgroundQueue.post(new CallStepTask(engine, 1));
            }
        }
    }
}

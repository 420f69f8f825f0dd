package app.call;

import android.media.projection.MediaProjection;

import app.tasks.ProjectionStopTask;
import dev.peldenex.gravity.call.CallEngine;

/**
 * Posts a {@link ProjectionStopTask} to the engine's background queue when
 * the MediaProjection stops.
 */
public final class ProjectionStopListener extends MediaProjection.Callback {

    public final CallEngine call;

    public ProjectionStopListener(CallEngine engine) {
        call = engine;
    }

    @Override
    public void onStop() {
        // This only posts; the stop handling runs later on the background queue, not on the
        // projection callback thread.
        call.backgroundQueue.post(new ProjectionStopTask(this, 7));
    }
}

/*
 * Ends the screen share of the listener's call from a worker, passing "projection" as the reason
 * to stopScreenShare.
 */
package app.tasks;

import app.call.ProjectionStopListener;

/** Worker, kind 7: the screen-capture projection stopped, so the screen share ends. */
public final class ProjectionStopTask implements Runnable {
    public final ProjectionStopListener listener;
    public final int kind;

    public ProjectionStopTask(ProjectionStopListener listener, int kind) {
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public final void run() {
        listener.call.stopScreenShare("projection");
    }
}

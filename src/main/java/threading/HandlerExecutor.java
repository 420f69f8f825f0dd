/*
 * Forwards every call to one Handler. Tasks run on that Handler's looper in the order they are
 * posted, and delayed tasks run after their delay.
 */
package threading;

import android.os.Handler;

/**
 * Runs tasks in order on one Handler's thread: the engine's "gravity-call" worker or the main
 * looper.
 */
public final class HandlerExecutor {
    public final Handler handler;

    public HandlerExecutor(Handler handler) {
        this.handler = handler;
    }

    public final void post(Runnable task) {
        handler.post(task);
    }

    public final void postDelayed(Runnable task, long delayMs) {
        handler.postDelayed(task, delayMs);
    }

    /** Drops every pending run of this task; one that is already running finishes. */
    public final void remove(Runnable task) {
        handler.removeCallbacks(task);
    }
}

/*
 * Mode 0 runs the engine-config fetch on the calling thread. Any other mode starts the profile
 * write off the calling thread through LayoutOrProfileRunnable kind 5.
 */
package app.call;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Mode 0 fetches engine config, logging any failure instead of throwing. Every other mode hands
 * work to a new single-thread executor.
 */
public final class EngineConfigOrProfileTask implements Runnable {
    public final int mode;
    public final Context context;

    public EngineConfigOrProfileTask(Context ctx, int mode) {
        this.mode = mode;
        this.context = ctx;
    }

    @Override
    public final void run() {
        switch (this.mode) {
        case 0:
            Context context = this.context;
            // Catching Throwable keeps even errors thrown by the fetch from reaching the thread
            // that runs this task.
            try {
                EngineConfigSync.fetchEngineConfig(context);
            } catch (Throwable e) {
                Log.w("EngineConfigSync", "engine-config fetch failed: " + e);
            }
            break;
        // Kind 5 makes LayoutOrProfileRunnable write the baseline profile using the stored
        // context.
        default:
            // Core size 0 and zero keep-alive: the one worker thread ends once its queue is empty.
            new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new androidx.credentials.playservices.controllers.CreatePublicKeyCredential.LayoutOrProfileRunnable(this.context, 5));
            break;
        }
    }
}

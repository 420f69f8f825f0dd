/*
 * run picks its work by mode; a mode with no branch finishes without doing anything. The context
 * is kept as given and handed to CrashReporter.
 */
package dev.peldenex.gravity;

import android.content.Context;

// Startup work that MainActivity runs on its own thread, selected by mode.
public final class StartupRunnable implements Runnable {
    /** 0 reports the exits of earlier processes ("gravity-crash-report"). */
    public final int mode;
    public final Context context;

    public StartupRunnable(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            CrashReporter.reportPastExits(context);
        }
    }
}

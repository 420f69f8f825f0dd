package androidx.fragment.app;

import dev.peldenex.gravity.NetworkAvailableCallback;
import dev.peldenex.gravity.PushFallbackService;

/** Runs one of several small tasks, selected by {@code kind}. */
public final class c0_2 implements Runnable {
    public final Object subject;

    public final int kind;

    public c0_2(Object subject, int kind) {
        this.subject = subject;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                // A default network became available: reconnect the push socket now, with the
                // back-off restarted and any queued reconnect dropped.
                PushFallbackService service = ((NetworkAvailableCallback) subject).service;
                if (service.stopped) return;
                service.retryDelaySec = 2;
                service.mainHandler.removeCallbacksAndMessages(null);
                service.connect();
                return;
            }
        }
    }
}

package dev.peldenex.gravity;

import android.net.ConnectivityManager;
import android.net.Network;

/** Posts work to the push fallback service's main handler whenever a network becomes available. */
public final class NetworkAvailableCallback extends ConnectivityManager.NetworkCallback {
    public final PushFallbackService service;

    public NetworkAvailableCallback(PushFallbackService service) {
        this.service = service;
    }

    /** Hands off to the service's main handler. */
    @Override
    public final void onAvailable(Network network) {
        // The callback runs on a ConnectivityManager thread, and posting moves the work onto the
        // service's main handler.
        service.mainHandler.post(
                new androidx.fragment.app.NetworkOrRingbackRunnable(this, 1));
    }
}

/*
 * Holds the state of a cellular network watch: the application context, a cellular-only flag, and
 * the registered listener and callback.
 */
package app.call;

import android.content.Context;

public final class CellularNetworkMonitor {

    public final Context context;
    /**
     * Volatile, so a write made on one thread is seen by readers on another without locking.
     */
    public volatile boolean cellularOnly = false;
    public volatile androidx.credentials.playservices.NetworkListenerHolder listener;
    public DefaultNetworkCallback callback;

    public CellularNetworkMonitor(Context context) {
        // Keeps only the application context, not the context passed in.
        this.context = context.getApplicationContext();
    }
}

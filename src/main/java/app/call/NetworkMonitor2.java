package app.call;

import android.content.Context;

public final class NetworkMonitor2 {

    public final Context context;
    public volatile boolean wifiOnly = false;
    public volatile androidx.credentials.playservices.NetworkListenerHolder listener;
    public DefaultNetworkCallback callback;

    public NetworkMonitor2(Context context) {
        // Keeps only the application context, not the context passed in.
        this.context = context.getApplicationContext();
    }
}

/*
 * Tracks whether the default network is cellular only and notifies the media side when that
 * changes. Each capabilities update is reduced to one flag, which is true only with a cellular
 * transport and neither Wi-Fi nor Ethernet. That flag is compared with the one kept in the shared
 * CellularNetworkMonitor, and on a change the media controller's networkChangeTask runs
 * synchronously inside this callback.
 */
package app.call;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import dev.peldenex.gravity.call.WebRtcMediaController;

public final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final CellularNetworkMonitor monitor;

    public DefaultNetworkCallback(CellularNetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        boolean mobileOnly = false;
        // Null capabilities count as not cellular-only, so they can turn a stored true back to
        // false and trigger the listener.
        if (capabilities != null) {
            boolean hasCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            boolean hasWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            boolean hasEthernet = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            mobileOnly = hasCellular && !hasWifi && !hasEthernet;
        }
        // The result is stored in monitor.cellularOnly, and the listener work runs only when the value
        // changes.
        if (mobileOnly != monitor.cellularOnly) {
            monitor.cellularOnly = mobileOnly;
            androidx.credentials.playservices.NetworkListenerHolder listener = monitor.listener;
            if (listener != null) {
                try {
                    // A failed cast or a failing network-change task is caught and logged, so
                    // the callback returns normally.
                    WebRtcMediaController controller = (WebRtcMediaController) listener.a;
                    LocalActionTask networkChangeTask = controller.networkChangeTask;
                    // With no task set, the new flag is still stored but no one is notified.
                    if (networkChangeTask != null) {
                        networkChangeTask.run();
                    }
                } catch (Throwable t) {
                    Log.w("NetworkMonitor", "listener: " + t);
                }
            }
        }
    }
}

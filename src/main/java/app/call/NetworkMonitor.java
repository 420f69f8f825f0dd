package app.call;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Forwards network availability and loss, with the affected network, to the socket's scheduler, so
 * handling runs there rather than on the callback thread.
 */
public final class NetworkMonitor extends ConnectivityManager.NetworkCallback {
    public final SocketRef monitor;

    public NetworkMonitor(SocketRef socket) {
        monitor = socket;
    }

    @Override
    public void onAvailable(Network available) {
        monitor.socket.scheduler.post(new androidx.fragment.app.NetworkChangeOrCameraRunnable(monitor, 2, available));
    }

    @Override
    public void onLost(Network lost) {
        monitor.socket.scheduler.post(new androidx.fragment.app.NetworkLostOrQualityRunnable(monitor, 4, lost));
    }
}

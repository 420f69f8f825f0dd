package app.call;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Forwards network availability and loss, with the affected network, to the socket's scheduler, so
 * handling runs there rather than on the callback thread.
 */
public final class NetworkMonitor extends ConnectivityManager.NetworkCallback {
    public final SocketRef socketRef;

    public NetworkMonitor(SocketRef socket) {
        socketRef = socket;
    }

    @Override
    public void onAvailable(Network available) {
        socketRef.socket.scheduler.post(new androidx.fragment.app.NetworkChangeOrCameraRunnable(socketRef, 2, available));
    }

    @Override
    public void onLost(Network lost) {
        socketRef.socket.scheduler.post(new androidx.fragment.app.NetworkLostOrQualityRunnable(socketRef, 4, lost));
    }
}

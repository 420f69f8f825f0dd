/*
 * Holds a SignalSocket so it can be passed to the NetworkMonitor created in connect().
 */
package app.call;

public final class SocketRef {
    public final SignalSocket socket;

    public SocketRef(SignalSocket socket) {
        this.socket = socket;
    }
}

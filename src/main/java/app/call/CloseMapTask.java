/*
 * Runs on the scheduler after a socket failure and passes the failure's HTTP status to
 * SignalSocket.handleClosed as a close code. Any status other than 401 or 403, including -1 when
 * there was no response, becomes -1, which handleClosed treats as a non-final close that
 * reconnects.
 */
package app.call;

public final class CloseMapTask implements Runnable {
    public final int generation;
    public final int statusCode;
    public final SignalSocket.SocketCallbacks owner;

    public CloseMapTask(SignalSocket.SocketCallbacks owner, int generation, int statusCode) {
        this.owner = owner;
        this.generation = generation;
        this.statusCode = statusCode;
    }

    @Override
    public final void run() {
        SignalSocket socket = this.owner.outer;
        int code = this.statusCode;
        // HTTP 401/403 during the handshake are treated like the final 4401/4403 close codes.
        int normalized = code == 401 ? 4401 : code == 403 ? 4403 : -1;
        SignalSocket.handleClosed(socket, generation, normalized);
    }
}

/*
 * Carries a close code reported by the socket listener onto the scheduler and hands it to
 * SignalSocket.handleClosed, together with the connection generation it was created for, so that
 * events from replaced connections are ignored.
 */
package app.call;

public final class CloseTask implements Runnable {
    public final int generation;
    public final int code;
    public final SignalSocket.SocketCallbacks owner;

    public CloseTask(SignalSocket.SocketCallbacks owner, int generation, int code) {
        this.owner = owner;
        this.generation = generation;
        this.code = code;
    }

    @Override
    public final void run() {
        SignalSocket.handleClosed(this.owner.outer, this.generation, this.code);
    }
}

/*
 * Runs on the scheduler when a socket opens. For the current generation only, it marks the socket
 * connected, resets the backoff counter and flushes the pending queue in order through the new
 * socket. If the connection had dropped during a session, it then asks the server for the call
 * state, refetches ICE servers and collects failed peers.
 */
package app.call;

import android.util.Log;

import dev.peldenex.gravity.call.CallSession;

import java.util.ArrayDeque;

import okhttp3.WebSocket;

public final class OpenTask implements Runnable {
    public final int generation;
    public final WebSocket socket;
    public final SignalSocket.SocketCallbacks owner;

    public OpenTask(SignalSocket.SocketCallbacks owner, int generation, WebSocket socket) {
        this.owner = owner;
        this.generation = generation;
        this.socket = socket;
    }

    @Override
    public final void run() {
        SignalSocket signal = this.owner.outer;
        if (this.generation == signal.generation && !signal.closed) {
            signal.connected = true;
            signal.attempts = 0;
            Log.i("CallSignal", "open");
            ArrayDeque<SignalSocket.PendingMessage> queue = signal.pending;
            long now = System.currentTimeMillis();
            // Flush queued messages; signal and ping messages older than 15 seconds are dropped.
            while (!queue.isEmpty()) {
                SignalSocket.PendingMessage pending = queue.pollFirst();
                String type = pending.json.optString("type", "");
                long ts = pending.timestamp;
                boolean stale = "call_signal".equals(type) || "call_ping".equals(type);
                if (!stale || now - ts <= 15_000L) {
                    String text = pending.text;
                    // A refused send puts the message back at the front and stops flushing, so
                    // order is kept for the next open.
                    if (!this.socket.send(text)) {
                        queue.addFirst(pending);
                        break;
                    }
                }
            }
            CallSession session = signal.call.call.session;
            if (session != null) {
                // handleClosed sets started when the socket closes during a call, so here it marks
                // a reconnect. It is cleared before use so that each drop triggers only one
                // resync.
                boolean dropped = session.started;
                session.started = false;
                if (dropped) {
                    int state = session.state;
                    // Sessions in state 1 or 6 skip the resync.
                    if (state != 1 && state != 6) {
                        session.send(session.newCallMessage("call_state_req"));
                        session.observer.engine.fetchIceServers(false);
                        session.collectFailedPeers();
                    }
                }
            }
        }
    }
}

/*
 * Handles either a default-network callback or a camera switch, chosen by kind b; any kind but 3
 * takes the network path, with a as a SocketRef and c as the network. The network path compares
 * each new snapshot against socket.lastNetwork, so it relies on callbacks arriving in order on the
 * socket worker.
 */
package androidx.fragment.app;

import app.call.HandoffReporter;
import app.call.NetworkSnapshot;
import app.call.SignalSocket;
import app.call.SocketRef;

import dev.peldenex.gravity.call.CallEndpoint;
import dev.peldenex.gravity.call.CallEngine;

import java.util.ArrayList;

/**
 * Kind 2 (socket worker): a network became the default. The first one is only recorded; a later,
 * different one is a hand-off: the wanted network type is set, the signalling socket reconnects
 * on the new network, and every peer checks whether its media path must follow (ICE restart).
 * Kind 3 (worker): NativeCall.switchCamera {id}.
 */
public final class NetworkChangeOrCameraRunnable implements Runnable {
    public final Object a;
    public final int b;
    public final Object c;

    public NetworkChangeOrCameraRunnable(Object a, int b, Object c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    @Override
    public final void run() {
        if (b == 3) {
            CallEngine engine = (CallEngine) a;
            // Without media, no camera is switched and nothing is reported.
            if (engine.media != null) engine.media.switchCamera((String) c);
            return;
        }
        SignalSocket socket = ((SocketRef) a).socket;
        NetworkSnapshot now = socket.transportInspector.describeNetwork(c);
        NetworkSnapshot last = socket.lastNetwork;
        // The new snapshot is stored before the early return, so even an ignored callback updates
        // the baseline for the next one.
        socket.lastNetwork = now;
        if (last == null || last.network.equals(c) || socket.closed) return;
        CallEngine engine = socket.call.call;
        // Only the first transport in the set is used; with none, the log shows "-" and
        // wantedNetwork becomes null.
        String type = now.transports.isEmpty() ? null : now.transports.iterator().next();
        engine.wantedNetwork = type;
        engine.logEvent("net_change to=" + (type == null ? "-" : type), null);
        // A reconnect counts as a drop, so the open re-requests the call state.
        if (engine.session != null) engine.session.started = true;
        socket.connect();
        // The loop runs over a copy, so it is unaffected if the peer map changes during the
        // checks.
        for (CallEndpoint peer : new ArrayList<>(engine.peers.values())) {
            peer.checkHandoff(new HandoffReporter(engine, peer, type));
        }
    }
}

/*
 * Runs either a lost-network callback or a quality change by kind b. Kind 4 treats a as a
 * SocketRef and c as the lost network; any other kind treats a as a CallEngine and c as the JSON
 * request.
 */
package androidx.fragment.app;

import app.call.NetworkSnapshot;
import app.call.QualityOverride;
import app.call.SignalSocket;
import app.call.SocketRef;

import dev.peldenex.gravity.call.CallEndpoint;
import dev.peldenex.gravity.call.CallEngine;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Kind 4 (socket worker): the network went away; a loss of the current one is logged and the
 * snapshot kept, so the next network counts as a change. Kind 5 (worker): NativeCall.setQuality
 * {maxBps, link, codec}; a changed override goes to every peer and into the state.
 */
public final class NetworkLostOrQualityRunnable implements Runnable {
    public final Object a;
    public final int b;
    public final Object c;

    public NetworkLostOrQualityRunnable(Object a, int b, Object c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    @Override
    public final void run() {
        if (b == 4) {
            SignalSocket socket = ((SocketRef) a).socket;
            NetworkSnapshot last = socket.lastNetwork;
            // A lost network that is not the current one is ignored, and lastNetwork is not
            // cleared here.
            if (last != null && last.network.equals(c)) {
                socket.call.call.logEvent("net_lost", null);
            }
            return;
        }
        CallEngine engine = (CallEngine) a;
        // Example: {maxBps: 500000, link: "constrained", codec: null} gives (500000, true, null);
        // any other link value means not constrained, and a missing maxBps means 0.
        JSONObject data = (JSONObject) c;
        // The keys follow the state's quality object; a missing or null value means no override.
        QualityOverride quality = new QualityOverride(data.optInt("maxBps", 0),
                "constrained".equals(data.optString("link")), data.isNull("codec") ? null : data.optString("codec"));
        // An equal override changes nothing, so a repeated call neither logs nor republishes
        // state.
        if (quality.equals(engine.quality)) return;
        engine.quality = quality;
        engine.logEvent("quality " + quality.describe(), null);
        for (CallEndpoint peer : new ArrayList<>(engine.peers.values())) peer.applyQualityOverride(quality);
        engine.publishState();
    }
}

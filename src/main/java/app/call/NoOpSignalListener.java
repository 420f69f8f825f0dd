/*
 * A SignalListener whose three callbacks do nothing, for places where a listener is required but
 * no reaction is wanted.
 */
package app.call;

import org.json.JSONObject;

public final class NoOpSignalListener implements SignalListener {

    @Override
    public final void onReady() {
        // intentionally empty
    }

    @Override
    public final void onMessage(String event, JSONObject payload) {
        // intentionally empty
    }

    @Override
    public final void close() {
        // intentionally empty
    }
}

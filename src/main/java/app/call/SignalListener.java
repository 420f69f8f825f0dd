/*
 * Callbacks for channel readiness, named events with JSON payloads, and closing.
 */
package app.call;

import org.json.JSONObject;

public interface SignalListener {
    void onReady();

    void onMessage(String event, JSONObject payload);

    void close();
}

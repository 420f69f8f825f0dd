// Stands in for the WebRTC engine (org.webrtc): a sink for the engine's log lines.
package org.webrtc;

public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}

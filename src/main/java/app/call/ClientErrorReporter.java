/*
 * Sends one call diagnostic as a JSON POST to the given URL and ignores the result. Every failure
 * is swallowed, from a malformed URL to a timeout or a write error, so the caller learns nothing.
 * As a Runnable it can run on its own thread, which keeps network I/O off the Android main thread.
 */
package app.call;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class ClientErrorReporter implements Runnable {
    public final String url;
    public final String message;
    public final String appVersion;
    public final String token;
    public final String callId;
    public final String conversationId;
    public final String event;
    public final String level;
    public final int seq;

    public ClientErrorReporter(String url, String message, String appVersion, String token, String callId, String conversationId, String event, String level, int seq) {
        this.url = url;
        this.message = message;
        this.appVersion = appVersion;
        this.token = token;
        this.callId = callId;
        this.conversationId = conversationId;
        this.event = event;
        this.level = level;
        this.seq = seq;
    }

    @Override
    public final void run() {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
        } catch (Exception ignored) {
            return;
        }

        try {
            connection.setRequestMethod("POST");
            // Eight-second connect and read timeouts limit how long a stalled server can hold the
            // thread.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");

            JSONObject payload = new JSONObject();
            payload.put("message", message);
            payload.put("kind", "call");
            payload.put("platform", "android");
            payload.put("app_version", appVersion);
            // Null optional values are left out of the payload. The conversation id is also left
            // out when it is empty.
            if (token != null) payload.put("token", token);
            if (callId != null) {
                payload.put("call_id", callId);
                // attempt_id is derived from the call id; for example, call id abc gives ring:abc.
                payload.put("attempt_id", "ring:" + callId);
            }
            if (conversationId != null && !conversationId.isEmpty()) {
                payload.put("conversation_id", conversationId);
            }
            payload.put("event", event);
            payload.put("level", level);
            payload.put("seq", seq);

            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code waits for the server's reply and completes the exchange;
            // the code itself is not used.
            connection.getResponseCode();
        } catch (Exception ignored) {
        } finally {
            try {
                // Runs in finally, so the connection is released whether or not the POST
                // succeeded.
                connection.disconnect();
            } catch (Exception ignored) {
            }
        }
    }
}

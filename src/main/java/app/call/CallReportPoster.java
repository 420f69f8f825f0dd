/*
 * Sends one call diagnostic message as a JSON POST when run, normally off the main thread. The
 * body holds the message and fixed kind and platform fields, plus the app version, an optional
 * token and optional extra fields. Any error is swallowed.
 */
package app.call;

import java.net.HttpURLConnection;
import java.net.URL;

import dev.peldenex.gravity.call.CallTelemetry;

public final class CallReportPoster implements Runnable {
    public final String url;
    public final String message;
    public final String appVersion;
    public final String token;
    public final CallTelemetry.LogEvent extrasProvider;

    public CallReportPoster(String url, String message, String appVersion, String token, CallTelemetry.LogEvent extrasProvider) {
        this.url = url;
        this.message = message;
        this.appVersion = appVersion;
        this.token = token;
        this.extrasProvider = extrasProvider;
    }

    @Override
    public void run() {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            // Both timeouts are 10 seconds, so one report can block its thread for about 20
            // seconds at most.
            c.setConnectTimeout(10_000);
            c.setReadTimeout(10_000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            org.json.JSONObject body = new org.json.JSONObject();
            // The "native: " prefix marks the message as coming from this native code.
            body.put("message", "native: " + message);
            body.put("kind", "call");
            body.put("platform", "android");
            body.put("app_version", appVersion);
            if (token != null) body.put("token", token);
            // Extras are copied in after the base fields, and JSONObject.put overwrites existing
            // keys. An extra named "kind", for example, replaces "call".
            if (extrasProvider != null) {
                org.json.JSONObject extras = extrasProvider.toJson();
                java.util.Iterator<String> keys = extras.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    body.put(key, extras.get(key));
                }
            }
            try (java.io.OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            // Reading the response code completes the exchange. Without it, the written body may
            // never actually be sent.
            c.getResponseCode();
        } catch (Exception ignored) {
            // Best-effort report; failures are ignored.
        } finally {
            if (c != null) {
                try {
                    c.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }
}

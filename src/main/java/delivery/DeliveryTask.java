/*
 * Sends one bearer-authorized POST with an empty JSON body to url and reports only the status. It
 * blocks on network I/O, so it must run off the main thread, where Android would throw
 * NetworkOnMainThreadException. id only labels the log output.
 */
package delivery;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Kind 1: POSTs an empty JSON object to url with the bearer token, such as the call hang-up when
 * call_leave never left. Failures are logged and dropped.
 */
public final class DeliveryTask implements Runnable {
    public final String url;
    public final String bearer;
    public final String id;
    public final int kind;

    public DeliveryTask(String url, String bearer, String id, int kind) {
        this.url = url;
        this.bearer = bearer;
        this.id = id;
        this.kind = kind;
    }

    @Override
    public final void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
            // The body is written and the stream closed before getResponseCode, which sends the
            // request and waits for the reply.
            try (OutputStream os = connection.getOutputStream()) {
                os.write("{}".getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes such as 204, only produces a
            // warning under the tag NativeCall.
            if (code != 200) Log.w("NativeCall", id + " HTTP " + code);
        } catch (Exception e) {
            cn.jpush.android.ab.g.c(id + " failed: ", "NativeCall", e);
        } finally {
            // disconnect runs on success and failure alike; connection is still null here only if
            // new URL or openConnection threw.
            if (connection != null) connection.disconnect();
        }
    }
}

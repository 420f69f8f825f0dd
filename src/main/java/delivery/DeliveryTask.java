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
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Authorization", "Bearer " + bearer);
            try (OutputStream os = c.getOutputStream()) {
                os.write("{}".getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            if (code != 200) Log.w("NativeCall", id + " HTTP " + code);
        } catch (Exception e) {
            cn.jpush.android.ab.g.c(id + " failed: ", "NativeCall", e);
        } finally {
            if (c != null) c.disconnect();
        }
    }
}

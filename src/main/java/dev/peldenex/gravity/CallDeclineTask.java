/*
 * Posts {"token": token} to url and then finishes the broadcast the receiver deferred, whose
 * PendingResult comes from goAsync. The system therefore considers the broadcast handled only once
 * the request has settled. It blocks on the network, so it runs on a thread of its own.
 */
package dev.peldenex.gravity;

import android.content.BroadcastReceiver;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Kind 0, the only one: POSTs a call decline {"token"} and then finishes the receiver's broadcast. */
public final class CallDeclineTask implements Runnable {
    public final String url;
    public final String token;
    public final BroadcastReceiver.PendingResult pendingResult;
    public final int kind;

    public CallDeclineTask(String url, String token, BroadcastReceiver.PendingResult pendingResult, int kind) {
        this.url = url;
        this.token = token;
        this.pendingResult = pendingResult;
        this.kind = kind;
    }

    @Override
    public final void run() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // JSONObject escapes the token, so quotes in it cannot break the body; a null token
            // leaves the key out, giving {}.
            byte[] body = new JSONObject().put("token", token).toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            // A non-200 reply is only logged, never retried.
            int code = conn.getResponseCode();
            if (code != 200) Log.w("CallDecline", "decline HTTP " + code);
        } catch (Exception e) {
            cn.jpush.android.ab.g.c("decline failed: ", "CallDecline", e);
        } finally {
            if (conn != null) conn.disconnect();
            // finish sits in finally so it runs after every outcome, including a thrown exception;
            // a PendingResult that is never finished leaves the broadcast pending.
            pendingResult.finish();
        }
    }
}

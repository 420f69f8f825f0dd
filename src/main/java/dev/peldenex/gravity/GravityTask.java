/*
 * Runs one background job chosen by an integer kind, casting subject and argument to the types
 * that kind needs. Kind 0 passes a Context and a PluginCall to
 * JPushBridgePlugin.waitForRegistrationId. Kind 1 POSTs a JSON acknowledgement. Kind 2 runs a
 * Runnable and settles a CompletableFuture. Kind 3 hands a renderer and a latch to EglRenderer.d.
 * Any other kind detaches a video sink from a CallEngine. Callers must pair each kind with
 * matching object types, because a mismatch throws ClassCastException inside run().
 */
package dev.peldenex.gravity;

import android.content.Context;
import android.util.Log;

import async.CompletionTask;

import com.getcapacitor.PluginCall;

import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.WebRtcMediaController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.webrtc.EglRenderer;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

// Runnable that performs one of several background jobs, selected by kind.
public final class GravityTask implements Runnable {
    /**
     * Selects the branch in run(): 0 to 3 have their own cases, and every other value, such as the
     * 4 that IncomingCallActivity posts, goes to the sink-detach default.
     */
    public final int kind;
    public final Object subject;
    public final Object argument;

    public GravityTask(Object subject, int kind, Object argument) {
        this.kind = kind;
        this.subject = subject;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                JPushBridgePlugin.waitForRegistrationId((Context) subject, (PluginCall) argument);
                break;
            case 1: {
                // Fire-and-forget POST {"ack": id}.
                String urlStr = (String) subject;
                String id = (String) argument;
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(urlStr);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    // Ten-second connect and read timeouts limit how long this worker thread can
                    // block on a server that does not respond.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    JSONObject json = new JSONObject();
                    json.put("ack", id);
                    // For the id "abc" the body is {"ack":"abc"}, encoded as UTF-8.
                    byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(body);
                    }
                    // Reading the response code sends the request and waits for the reply; a
                    // non-200 status is only logged and is not retried.
                    int code = conn.getResponseCode();
                    if (code != 200) {
                        Log.w("PushNotifier", "delivered ack HTTP " + code);
                    }
                } catch (Exception e) {
                    // Failures, including a malformed URL or a JSONException, are caught here and
                    // not rethrown, so the caller never learns of them.
                    cn.jpush.android.ab.g.c("delivered ack failed: ", "PushNotifier", e);
                } finally {
                    // Runs on success and on failure; conn is still null only if building the URL
                    // or opening the connection threw.
                    if (conn != null) conn.disconnect();
                }
                break;
            }
            case 2: {
                // Run the work, then complete or fail the holder's task.
                Runnable bgWork = (Runnable) subject;
                CompletableFuture done = ((CompletionTask.ResultHolder) argument).owner;
                try {
                    bgWork.run();
                    // Reached only when bgWork returns normally; an Exception completes the future
                    // exceptionally instead, so waiters see either null or the cause.
                    done.complete(null);
                } catch (Exception e) {
                    done.completeExceptionally(e);
                }
                break;
            }
            case 3: {
                EglRenderer renderer = (EglRenderer) subject;
                CountDownLatch latch = (CountDownLatch) argument;
                EglRenderer.d(renderer, latch);
                break;
            }
            default: {
                // Detach a sink from the engine and from its local video track.
                CallEngine engine = (CallEngine) subject;
                VideoSink sink = (VideoSink) argument;
                // The sink is dropped from localSinks even when no local track exists.
                engine.localSinks.remove(sink);
                WebRtcMediaController media = engine.media;
                VideoTrack track;
                if (media != null) {
                    track = media.localVideoTrack;
                } else {
                    track = null;
                }
                if (track != null) {
                    try {
                        // Exceptions from removeSink are ignored, so teardown carries on
                        // regardless.
                        track.removeSink(sink);
                    } catch (Exception ignored) {}
                }
                break;
            }
        }
    }
}

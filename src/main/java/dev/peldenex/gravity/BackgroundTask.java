/*
 * Bundles five unrelated one-shot jobs into one Runnable: the constructor stores a selector and
 * two untyped slots, and run() casts subject and argument to whatever its chosen case expects, so
 * the creator must pair the number with matching objects or run() throws ClassCastException. Case
 * 0 posts a JSON token to a URL, case 1 dismisses and resets a dialog holder, and case 2 stores a
 * provider in a holder once. Cases 3 and 4 queue work on a CallEngine's backgroundQueue, and every
 * other number forwards an ICE candidate to the owning peer's listener.
 */
package dev.peldenex.gravity;

import android.app.Activity;
import android.util.Log;

import components.ProvidedHolder;

import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.WebRtcMediaController;
import dev.peldenex.gravity.call.WebRtcPeer;

import dialogs.DialogHolder;

import com.google.firebase.inject.Provider;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import threading.HandlerExecutor;

import ui.ActivityHolder;

/** Runs one of several small tasks, selected by {@code taskType}. */
public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run(); any value outside 0 to 4 falls to the default ICE-candidate
     * branch.
     */
    public final int taskType;

    /**
     * The first operand, which every case casts before using, such as the URL string in case 0 or
     * the CallEngine in cases 3 and 4.
     */
    public final Object subject;

    /**
     * The second operand, for example the token in case 0, the activity in case 1 or the provider
     * in case 2.
     */
    public final Object argument;

    public BackgroundTask(Object subject, int taskType, Object argument) {
        this.taskType = taskType;
        this.subject = subject;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0: {
                // Ring acknowledgement: POST {"token": jwt} to the given URL.
                String backendUrl = (String) subject;
                String jwt = (String) argument;
                try {
                    URL endpoint = new URL(backendUrl);
                    HttpURLConnection conn = (HttpURLConnection) endpoint.openConnection();
                    try {
                        conn.setRequestMethod("POST");
                        // Connect and read each time out after 10000 ms, so a stalled server ends
                        // in the catch below instead of holding the thread.
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(10000);
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json");

                        JSONObject body = new JSONObject();
                        body.put("token", jwt);

                        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                        // try-with-resources closes the request stream before getResponseCode
                        // reads the status.
                        try (OutputStream os = conn.getOutputStream()) {
                            os.write(payload);
                        }
                        int code = conn.getResponseCode();
                        // Only exactly 200 counts as success; a 204, for example, still logs a
                        // warning, and nothing is retried.
                        if (code != 200) {
                            Log.w("CallNotifier", "ring ack HTTP " + code);
                        }
                    } finally {
                        // Runs whether the write, the status read or the JSON put threw, so the
                        // connection is always released.
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    // Any exception from the block, such as a malformed URL or a timeout, ends
                    // here, so run() returns normally to its thread.
                    cn.jpush.android.ab.g.c("ring ack failed: ", "CallNotifier", e);
                }
                return;
            }
            case 1: {
                DialogHolder holder = (DialogHolder) subject;
                Activity actImpl = (ActivityHolder) argument;
                // Only a present and showing dialog is reset; otherwise the holder's flags are
                // left as they are.
                if (holder.dialog != null && holder.dialog.isShowing()) {
                    // dismiss() is skipped for a finishing or destroyed activity, but the holder
                    // is still cleared below, so a later show starts from a null dialog.
                    if (!actImpl.isFinishing() && !actImpl.isDestroyed()) {
                        holder.dialog.dismiss();
                    }
                    holder.dialog = null;
                    holder.dismissed = false;
                    holder.showing = false;
                }
                return;
            }
            case 2: {
                ProvidedHolder holder = (ProvidedHolder) subject;
                Provider provided = (Provider) argument;
                // A second call finds value no longer UNSET and throws before touching the holder.
                if (holder.value != ProvidedHolder.UNSET) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                // pending and value change together under the holder's lock, so a reader
                // synchronizing on the same holder sees both or neither.
                synchronized (holder) {
                    holder.pending = null;
                    holder.value = provided;
                }
                return;
            }
            case 3: {
                CallEngine self = (CallEngine) subject;
                WebRtcMediaController listener = (WebRtcMediaController) argument;
                // Only re-posts: the camera-switch work, with selector 2, runs later on the
                // backgroundQueue thread rather than on the caller's thread.
                self.backgroundQueue.post(
                        new org.webrtc.CameraSwitchedRunnable(self, 2, listener));
                return;
            }
            case 4: {
                CallEngine self = (CallEngine) subject;
                CallHolder ch = (CallHolder) argument;
                com.getcapacitor.ScreenRequestTimeout call = self.screenShareTimeout;
                HandlerExecutor handler = self.backgroundQueue;
                CallHolder prev = self.pendingScreenCall;
                // An older unanswered screen request is rejected with "cancelled" before the new
                // one replaces it, so this code keeps at most one pending.
                if (prev != null) prev.call.reject("cancelled", "cancelled");
                self.pendingScreenCall = ch;
                // Cancelling before re-posting restarts the timer, so screenShareTimeout runs
                // 15000 ms after the latest request only.
                handler.remove(call);
                handler.postDelayed(call, 15000);
                return;
            }
            default: {
                WebRtcPeer.PeerObserver self = (WebRtcPeer.PeerObserver) subject;
                JSONObject candidate = (JSONObject) argument;
                // Once the owning peer is closed, late candidates are dropped instead of reported.
                if (!self.owner.closed) {
                    self.owner.listener.onIceCandidate(self.owner.peerId, candidate);
                }
                return;
            }
        }
    }
}

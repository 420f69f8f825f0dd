/*
 * Carries a native call join from the ring screen's answer to the activity that runs it.
 * ensureOverlay checks the ringing call's data and, when it is complete, writes the join as a JSON
 * string extra on the given intent. handleIntent later parses that extra, attaches the activity to
 * the CallEngine singleton and posts a JoinCallRunnable to the engine's background queue. The
 * extra is removed before parsing, so an unreadable extra is also dropped and not tried again.
 */
package dev.peldenex.gravity.call;

import android.app.Activity;
import android.content.Intent;

import app.call.JoinCallRunnable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answering on the ring screen joins the call natively over the lock screen while the web app
 * loads: ensureOverlay puts the join on MainActivity's intent, and handleIntent starts it once.
 */
public final class OverlayPermission {

    /**
     * True when the ringing call carries what a join needs: its ids, a control token with a user
     * and a server URL to reach the call socket from. The ring preview then stays for the call.
     */
    public static boolean ensureOverlay(IncomingCallActivity activity, Intent intent) {
        JSONObject data = activity.callData;
        String api = data.optString("answered_url", "");
        // The socket URL comes from answered_url when that is non-empty, and from ring_url
        // otherwise. A null from CallEngine.socketUrl rejects the join.
        String wsUrl = CallEngine.socketUrl(api.isEmpty() ? data.optString("ring_url", null) : api);
        String control = data.optString("control", null);
        String convId = data.optString("conversation_id", "");
        // Each failed check returns false and leaves the intent untouched. The control token
        // counts only when CallEngine.jwtSubject finds a subject in it.
        if (wsUrl == null || CallEngine.jwtSubject(control) == null || convId.isEmpty() || activity.callId.isEmpty()) {
            return false;
        }
        try {
            intent.putExtra("nativeJoin", new JSONObject().put("convId", convId).put("callId", activity.callId)
                    .put("media", data.optString("media", "audio")).put("control", control).put("wsUrl", wsUrl)
                    .toString());
        } catch (JSONException e) {
            // A JSON failure while building the extra is also reported as false. The intent may
            // then hold nothing, because putExtra runs only after the whole object is built.
            return false;
        }
        return true;
    }

    /**
     * Starts the join an answer intent carries and takes it off the intent, so the same intent
     * seen again (onCreate and onNewIntent) joins once. A null intent does nothing.
     */
    public static void handleIntent(Activity activity, Intent intent) {
        String join = intent == null ? null : intent.getStringExtra("nativeJoin");
        if (join == null) return;
        intent.removeExtra("nativeJoin");
        JSONObject request;
        try {
            request = new JSONObject(join);
        } catch (JSONException e) {
            return;
        }
        CallEngine engine = CallEngine.getInstance();
        engine.attach(activity);
        engine.backgroundQueue.post(new JoinCallRunnable(engine, request.optString("convId"), request.optString("callId"),
                request.optString("media"), request.optString("control"), request.optString("wsUrl"), true, null, null));
    }
}

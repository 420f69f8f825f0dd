/*
 * Handles JPush SDK callbacks for calls. A custom message of kind call_cancel stops the ringing
 * and clears the stored pending state for that call, unless it echoes the answering side for the
 * call pending here. A notification of kind call_incoming has its extras completed and saved
 * through PendingCallStore. Other kinds are ignored in both callbacks, and parse or store failures
 * are logged instead of thrown.
 */
package dev.peldenex.gravity;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import app.call.PendingCallStore;
import dev.peldenex.gravity.call.CallEngine;

import org.json.JSONObject;

/**
 * Receives JPush messages: handles `call_cancel` custom messages and persists the
 * extras of `call_incoming` notifications as pending call state.
 */
public class JPushCallReceiver extends JPushMessageReceiver {

    private static final String TAG = "JPushCall";

    @Override
    public void onMessage(Context context, CustomMessage message) {
        super.onMessage(context, message);
        try {
            JSONObject data = PendingCallStore.parseJsonObject(message.extra);
            String kind = data.optString("kind");
            if ("call_cancel".equals(kind)) {
                // callId is null when the extra lacks call_id. selfEcho is then false, and
                // cancelRing and clearPending receive null.
                String callId = data.optString("call_id", null);
                // A cancel from the answering side for the call still pending here is ignored.
                boolean selfEcho = "answer".equals(
                    data.optString("origin")) && callId != null
                    && callId.equals(
                        CallEngine.getInstance().pendingCallId);
                if (!selfEcho) {
                    CallNotifier.cancelRing(context, callId);
                    PendingCallStore.clearPending(context, callId);
                }
                return;
            }
        } catch (Exception ex) {
            Log.w(TAG, "call_cancel: " + ex);
        }
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        super.onNotifyMessageArrived(context, message);
        try {
            JSONObject data = PendingCallStore.parseJsonObject(message.notificationExtras);
            String kind = data.optString("kind");
            if (!"call_incoming".equals(kind)) return;
            // Title and body fall back to the notification's own text only when the extras lack
            // them. received_at is the wall-clock time in milliseconds, stored as a string.
            if (!data.has("title")) data.put("title", message.notificationTitle);
            if (!data.has("body")) data.put("body", message.notificationContent);
            data.put("received_at", String.valueOf(System.currentTimeMillis()));
            PendingCallStore.savePending(context, data);
            Log.i(TAG, "call_incoming extras persisted call="
                + data.optString("call_id"));
        } catch (Exception e) {
            Log.w(TAG, "call_incoming extras: " + e);
        }
    }
}

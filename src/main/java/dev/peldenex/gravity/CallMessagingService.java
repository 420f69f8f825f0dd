/*
 * Sorts incoming push messages by their "kind" data field, checking call_incoming, then
 * call_cancel, then read_sync, then any message with a title; anything left goes to the Capacitor
 * push plugin. Each branch returns, so a message is handled once. A fresh incoming call is stored
 * in PendingCallStore with a received_at stamp and then rings; an old one is only logged. A cancel
 * clears both the ring and the stored call, unless it came from answering the call CallEngine
 * already holds.
 */
package dev.peldenex.gravity;

import android.app.NotificationManager;
import android.util.Log;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import dev.peldenex.gravity.call.CallEngine;

import app.call.PendingCallStore;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Claims call-control messages before the Capacitor bridge turns them into
 * PUSH_NOTIFICATION_RECEIVED JS events.
 */
public class CallMessagingService extends MessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        Map<String, String> rmd = message.getData();
        if ("call_incoming".equals(rmd.get("kind"))) {
            long issued = 0;
            try {
                String ts = rmd.get("ts");
                // ts is in seconds, so "12" becomes 12000 ms. A missing ts parses as 0 and a
                // non-numeric one leaves issued at 0, and either way the message is treated as
                // stale.
                issued = Long.parseLong(ts != null ? ts : "0") * 1000L;
            } catch (NumberFormatException ignore) {}
            // Rings only when issued is positive and younger than RING_TIMEOUT_MS. A ts in the
            // future gives a negative age and also rings.
            if (issued > 0 && System.currentTimeMillis() - issued < CallNotifier.RING_TIMEOUT_MS) {
                // Saved before the ring is shown so a cold start can find the call.
                JSONObject stored = new JSONObject();
                try { for (Map.Entry<String, String> e : rmd.entrySet()) stored.put(e.getKey(), e.getValue()); }
                catch (JSONException ignore) {}
                try { stored.put("received_at", String.valueOf(System.currentTimeMillis())); }
                catch (JSONException ignore) {}
                PendingCallStore.savePending(this, stored);
                String title = rmd.get("title"), body = rmd.get("body"), url = rmd.get("url");
                // A missing title, body or url gets a default. The remaining fields are passed as
                // they are, possibly null.
                CallNotifier.showIncomingRing(this, title != null ? title : "Incoming call", body != null ? body : "", url != null ? url : "/chat", rmd.get("actor_name"), rmd.get("call_id"), rmd.get("decline"), rmd.get("decline_url"), rmd.get("ring"), rmd.get("ring_url"));
            } else {
                // Too old to ring.
                Log.w("CallMessaging", "stale call_incoming dropped (ts=" + rmd.get("ts") + ")");
            }
            return;
        }
        if ("call_cancel".equals(rmd.get("kind"))) {
            // A cancel caused by answering the call the engine now holds must not
            // tear that call down.
            if ("answer".equals(rmd.get("origin"))) {
                CallEngine engine = CallEngine.getInstance();
                String callId = rmd.get("call_id");
                String liveId = engine.pendingCallId;
                // The cancel is skipped only when both ids are present and match exactly.
                // Otherwise it falls through and clears the ring.
                if (liveId != null && callId != null && liveId.equals(callId)) {
                    return;
                }
            }
            CallNotifier.cancelRing(this, rmd.get("call_id"));
            PendingCallStore.clearPending(this, rmd.get("call_id"));
            return;
        }
        if ("read_sync".equals(rmd.get("kind"))) {
            // A chat was read on another device — drop this device's notification for it.
            String cid = rmd.get("conversation_id");
            // Cancels the notification whose id is the conversation id's hashCode. A missing or
            // empty id cancels nothing.
            if (cid != null && !cid.isEmpty()) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(cid.hashCode());
            }
            return;
        }
        // A titled message of any other kind is shown and acknowledged here with all its data
        // fields, so it never becomes a JS event.
        if (rmd.get("title") != null) {
            JSONObject data = new JSONObject();
            try {
                for (Map.Entry<String, String> e : rmd.entrySet()) {
                    data.put(e.getKey(), e.getValue());
                }
            } catch (JSONException ignore) {}
            PushNotifier.showNotification(this, data);
            PushNotifier.sendRingAck(data);
            return;
        }
        // Only messages with no handled kind and no title reach the bridge.
        PushNotificationsPlugin.sendRemoteMessage(message);
    }
}

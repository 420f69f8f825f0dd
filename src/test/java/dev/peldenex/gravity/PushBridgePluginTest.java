/*
 * Drives the PushBridge plugin, with MainActivity started before each test. setLang stores the
 * language under "gravity_locale" and renames the notification channels at once. showNotification
 * posts a notification, and isPlayServicesAvailable reports what this host lacks. startFallback
 * and stopFallback run the push fallback service, whose socket to the test server turns pushed
 * JSON into notifications and acknowledgements; its state in the "push_fallback" preferences
 * outlives the stop.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class PushBridgePluginTest extends HostTestBase {
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        host.start(MainActivity.class, null);
        nm = host.context.getSystemService(NotificationManager.class);
    }

    @Test
    public void setLangRenamesTheChannelsAndKeepsOnlyEnOrZh() throws Exception {
        SharedPreferences locale = host.context.getSharedPreferences("gravity_locale", Context.MODE_PRIVATE);
        host.call("PushBridge", "setLang", new JSONObject().put("lang", "zh"));
        assertEquals("zh", locale.getString("lang", null));
        assertEquals("来电", nm.getNotificationChannel("call_incoming_v2").getName());

        // A language other than en or zh removes the stored value, and the channels fall back to
        // their English names.
        host.call("PushBridge", "setLang", new JSONObject().put("lang", "fr"));
        assertNull(locale.getString("lang", null));
        assertEquals("Incoming calls", nm.getNotificationChannel("call_incoming_v2").getName());
    }

    @Test
    public void showNotificationPostsUnderItsTagOnTheKindsChannel() throws Exception {
        host.call("PushBridge", "showNotification", new JSONObject().put("kind", "chat_message")
                .put("url", "/chat?c=3").put("tag", "c3").put("title", "Ada").put("body", "Hello"));
        // The id is the tag's String.hashCode, so a later post with the same tag replaces this
        // one.
        Notification n = shadowOf(nm).getNotification("c3".hashCode());
        assertEquals("chat_message", n.getChannelId());
        assertEquals(Notification.CATEGORY_MESSAGE, n.category);
        assertEquals("Ada", n.extras.getString(Notification.EXTRA_TITLE));
        // The target URL travels as the "pushUrl" extra of the intent that the content
        // PendingIntent wraps.
        assertEquals("/chat?c=3", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("pushUrl"));
    }

    @Test
    public void isPlayServicesAvailableReportsNeitherOnThisHost() throws Exception {
        JSONObject reply = host.call("PushBridge", "isPlayServicesAvailable", new JSONObject()).getJSONObject("data");
        assertFalse(reply.getBoolean("available"));
        assertFalse(reply.getBoolean("firebase"));
    }

    @Test
    public void fallbackSocketShowsPushedEventsUntilStopped() throws Exception {
        host.call("PushBridge", "startFallback", new JSONObject().put("wsUrl", host.base() + "/api/v1/push/ws")
                .put("refreshUrl", host.base() + "/api/v1/auth/refresh")
                .put("accessToken", host.server.accessToken).put("refreshToken", host.server.refreshToken));
        host.deliverServices();
        host.until(() -> host.server.pushSockets.size() == 1);
        // A notification with id 40532 is up as soon as the service runs.
        assertNotNull(shadowOf(nm).getNotification(40532));

        // A ping is not shown: the count of two below is that service notification plus the chat
        // one.
        host.server.push("{\"type\":\"ping\"}");
        host.server.push(new JSONObject().put("kind", "chat_message").put("title", "Ann").put("conversation_id", "c1")
                .put("ack", "a1").put("ack_url", host.base() + "/api/v1/push/ack").toString());
        // The service posts only the ack value, in a JSON body, to ack_url.
        assertEquals("{\"ack\":\"a1\"}", host.awaitReceived("/api/v1/push/ack"));
        assertEquals(2, shadowOf(nm).size());
        // Chat notifications use the hash of conversation_id as their id.
        assertEquals("Ann", shadowOf(nm).getNotification("c1".hashCode()).extras.getString(Notification.EXTRA_TITLE));

        host.call("PushBridge", "stopFallback", new JSONObject());
        host.deliverServices();
        host.until(() -> host.server.pushSockets.isEmpty());
        SharedPreferences prefs = host.context.getSharedPreferences("push_fallback", Context.MODE_PRIVATE);
        // Stopping clears the active flag but keeps the refresh token stored.
        assertFalse(prefs.getBoolean("active", true));
        assertEquals(host.server.refreshToken, prefs.getString("refreshToken", null));
    }
}

/*
 * Checks how PushFallbackService.handlePushPayload builds notifications. Chat payloads keyed by
 * conversation_id add messages to one MessagingStyle notification. A payload's channel field is
 * used only when it names an accepted base channel; otherwise the kind's own channel applies. Each
 * test gets a freshly created service in setUp.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushNotifierTest extends HostTestBase {
    private PushFallbackService svc;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        svc = Robolectric.buildService(PushFallbackService.class).create().get();
        nm = svc.getSystemService(NotificationManager.class);
    }

    @Test
    public void chatMessagesAppendToTheirConversation() throws Exception {
        // The payload gives no kind, yet it is handled as a chat message.
        JSONObject chat = new JSONObject().put("title", "Ann").put("body", "hi").put("conversation_id", "c1").put("conv_title", "Team");
        PushFallbackService.handlePushPayload(svc, chat);
        // put changes the same object, so this is the same conversation with a new sender and
        // text, appended as a second message.
        PushFallbackService.handlePushPayload(svc, chat.put("title", "Bo").put("body", "again"));
        Notification n = shadowOf(nm).getNotification("c1".hashCode());
        NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
        assertEquals(2, style.getMessages().size());
        assertEquals("Bo", style.getMessages().get(1).getPerson().getName());
        assertTrue(style.isGroupConversation());
        assertEquals(Notification.CATEGORY_MESSAGE, n.category);
        assertEquals("chat_message", n.getChannelId());
        // Without a url, the tap target is "/notifications".
        assertEquals("/notifications", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("pushUrl"));
    }

    @Test
    public void channelFieldCountsOnlyAsABaseId() throws Exception {
        PushFallbackService.handlePushPayload(svc, new JSONObject().put("kind", "profile_view").put("channel", "digest")
                .put("notification_id", "n1"));
        // call_incoming is not accepted from the channel field, so this notification falls back to
        // the channel of profile_view.
        PushFallbackService.handlePushPayload(svc, new JSONObject().put("kind", "profile_view").put("channel", "call_incoming")
                .put("notification_id", "n2"));
        // Ids come from the hash of notification_id, and profile_view is filed under the social
        // category.
        assertEquals("digest", shadowOf(nm).getNotification("n1".hashCode()).getChannelId());
        assertEquals("social", shadowOf(nm).getNotification("n1".hashCode()).category);
        assertEquals("network_activity", shadowOf(nm).getNotification("n2".hashCode()).getChannelId());
    }
}

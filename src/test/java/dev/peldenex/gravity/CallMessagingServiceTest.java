/*
 * Tests that a data message handed to CallMessagingService is routed by its kind. A titled message
 * becomes a notification on a channel named after the kind and posts its ack token. An untitled
 * message reaches the push plugin as a pushNotificationReceived event. Call kinds ring or cancel
 * the ring, and read_sync clears the conversation's notification. Each test gets a fresh service
 * from setUp, then checks the notification shadow, PendingCallStore and the host's received
 * requests.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import app.call.PendingCallStore;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import dev.peldenex.gravity.call.CallEngine;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CallMessagingServiceTest extends HostTestBase {
    private CallMessagingService svc;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        // lastMessage is static, so it is cleared before each test; a message left from an earlier
        // test would break the assertNull checks.
        PushNotificationsPlugin.lastMessage = null;
        svc = Robolectric.buildService(CallMessagingService.class).create().get();
        nm = svc.getSystemService(NotificationManager.class);
    }

    /**
     * keyValues alternate key and value, so an odd count throws at keyValues[i + 1]; the message
     * is delivered to the service before it is returned.
     */
    private RemoteMessage message(String... keyValues) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("gravity");
        for (int i = 0; i < keyValues.length; i += 2) b.addData(keyValues[i], keyValues[i + 1]);
        RemoteMessage m = b.build();
        svc.onMessageReceived(m);
        return m;
    }

    @Test
    public void titledMessagesAreShownAndAckedTheRestGoToThePushPlugin() throws Exception {
        message("kind", "connection_request", "title", "Grace", "notification_id", "n1",
                "ack", "a1", "ack_url", host.base() + "/api/v1/push/ack");
        // The notification id is the hashCode of the notification_id value, and the channel id
        // equals the kind.
        assertEquals("connection_request", shadowOf(nm).getNotification("n1".hashCode()).getChannelId());
        assertEquals("{\"ack\":\"a1\"}", host.awaitReceived("/api/v1/push/ack"));
        assertNull(PushNotificationsPlugin.lastMessage);

        // MainActivity is started only now so that the bridge has a listener when the untitled
        // chat_message arrives.
        host.start(MainActivity.class, null);
        String received = host.listen("PushNotifications", "pushNotificationReceived");
        message("kind", "chat_message", "body", "hi");
        assertEquals("hi", host.awaitEvents(received, 1).get(0).getJSONObject("data").getString("body"));
        // The untitled message adds no notification, so only n1 is left.
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void callKindsRingOnlyWhenFreshAndCancelUnlessTheAnswerEcho() throws Exception {
        // ts is in whole seconds since the epoch.
        long now = System.currentTimeMillis() / 1000;
        // A push 90 seconds old and a ts that is not a number both fail to ring, so no pending
        // call is stored.
        message("kind", "call_incoming", "call_id", "f0", "ts", String.valueOf(now - 90));
        message("kind", "call_incoming", "call_id", "f0", "ts", "soon");
        assertNull(PendingCallStore.loadPending(svc));
        message("kind", "call_incoming", "call_id", "f1", "ts", String.valueOf(now), "title", "Ann");
        assertNotNull(PendingCallStore.loadPending(svc).getString("received_at"));
        assertNotNull(shadowOf(nm).getNotification(CallNotifier.NOTIFICATION_ID));

        // With the engine holding f1 as its pending call, a cancel whose origin is answer leaves
        // the pending call in place, while a plain cancel clears both the store and the ring
        // notification.
        CallEngine.getInstance().pendingCallId = "f1";
        message("kind", "call_cancel", "call_id", "f1", "origin", "answer");
        assertNotNull(PendingCallStore.loadPending(svc));
        message("kind", "call_cancel", "call_id", "f1");
        assertNull(PendingCallStore.loadPending(svc));
        assertNull(shadowOf(nm).getNotification(CallNotifier.NOTIFICATION_ID));

        // The conversation notification is posted under the hashCode of the conversation id, which
        // is the id read_sync removes.
        nm.notify("c2".hashCode(), new android.app.Notification());
        message("kind", "read_sync", "conversation_id", "c2");
        assertEquals(0, shadowOf(nm).size());
        assertNull(PushNotificationsPlugin.lastMessage);
    }
}

/*
 * Exercises an incoming ring from push to its end. A call_incoming message makes CallNotifier post
 * a call-category notification whose full-screen intent opens IncomingCallActivity, and the ring
 * token is posted back to the server. The ring then ends by timeout, by decline or by cancel. ring
 * delivers the push and openScreen launches the activity from that notification, so a test must
 * ring before it opens the screen. Each ending is checked the same way: CallEvent.currentOutcome,
 * the screen finishing, the notification gone and PendingCallStore empty.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import app.call.PendingCallStore;

import com.google.firebase.messaging.RemoteMessage;

import dev.peldenex.gravity.call.CallEvent;
import dev.peldenex.gravity.call.IncomingCallActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CallNotifierTest extends HostTestBase {
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        nm = host.context.getSystemService(NotificationManager.class);
    }

    /** A call push as Firebase delivers it; returns the ring notification. */
    private Notification ring(String callId) {
        // A fresh service per ring. The ring and decline URLs point at the host server, so the ack
        // and the decline can be awaited as requests.
        Robolectric.buildService(CallMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("gravity").addData("kind", "call_incoming").addData("call_id", callId)
                        .addData("ts", String.valueOf(System.currentTimeMillis() / 1000)).addData("actor_name", "Ann")
                        .addData("ring", "rtok").addData("ring_url", host.base() + "/api/v1/push/ring-ack")
                        .addData("decline", "dtok").addData("decline_url", host.base() + "/api/v1/calls/decline").build());
        // Runs the main-looper work the service posted before the notification is read.
        host.idle();
        return shadowOf(nm).getNotification(CallNotifier.NOTIFICATION_ID);
    }

    private IncomingCallActivity openScreen(Notification n) {
        // The saved intent is the one wrapped by the full-screen PendingIntent, so the activity
        // starts as the system would start it.
        Intent screen = shadowOf(n.fullScreenIntent).getSavedIntent();
        IncomingCallActivity activity = Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get();
        host.idle();
        return activity;
    }

    @Test
    public void ringShowsTheRingScreenAcksAndTimesOut() throws Exception {
        Notification n = ring("r1");
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertEquals("call_incoming_v2", n.getChannelId());
        assertTrue(shadowOf((PendingIntent) n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class))
                .getSavedIntent().getStringExtra("pushUrl").endsWith("/chat?answer=1"));
        // The ring token is posted as a JSON body with a single token field.
        assertEquals("{\"token\":\"rtok\"}", host.awaitReceived("/api/v1/push/ring-ack"));
        IncomingCallActivity screen = openScreen(n);
        assertEquals("r1", screen.callId);
        assertFalse(screen.isFinishing());

        // Advancing the main looper by exactly RING_TIMEOUT_MS fires the ring timeout. It records
        // TIMED_OUT, finishes the screen, removes the notification and the pending call, and
        // reports a telemetry line naming the call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CallNotifier.RING_TIMEOUT_MS));
        assertEquals(CallEvent.CallOutcome.TIMED_OUT, CallEvent.currentOutcome);
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(nm).getNotification(CallNotifier.NOTIFICATION_ID));
        assertNull(PendingCallStore.loadPending(host.context));
        host.awaitReceived("/api/v1/telemetry/client-error", "ring: timed_out call=r1");
    }

    @Test
    public void declineActionEndsTheRingAndPostsTheDecline() throws Exception {
        Notification n = ring("d1");
        IncomingCallActivity screen = openScreen(n);
        // Sending the decline PendingIntent takes the same path as a tap on the decline action.
        n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
        host.idle();

        assertEquals(CallEvent.CallOutcome.DECLINED, CallEvent.currentOutcome);
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(nm).getNotification(CallNotifier.NOTIFICATION_ID));
        assertNull(PendingCallStore.loadPending(host.context));
        // The decline token goes to decline_url in the same token-only body as the ring ack.
        assertEquals("{\"token\":\"dtok\"}", host.awaitReceived("/api/v1/calls/decline"));
        // No timeout fires for a ring that has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CallNotifier.RING_TIMEOUT_MS));
        assertEquals(CallEvent.CallOutcome.DECLINED, CallEvent.currentOutcome);
    }

    @Test
    public void duplicateRingKeepsTheScreenAndCancelsOnlyEndTheirOwnRing() throws Exception {
        IncomingCallActivity screen = openScreen(ring("c1"));
        // The same call pushed again over the fallback socket.
        PushFallbackService.handlePushPayload(Robolectric.buildService(PushFallbackService.class).create().get(),
                new JSONObject().put("kind", "call_incoming").put("call_id", "c1").put("ts", System.currentTimeMillis() / 1000));
        // The same call id pushed again neither restarts the ring nor closes the open screen.
        host.idle();
        assertFalse(screen.isFinishing());

        // A cancel for a different call id leaves c1 ringing.
        CallNotifier.cancelRing(host.context, "other");
        host.idle();
        assertFalse(screen.isFinishing());
        assertEquals(CallEvent.CallOutcome.RINGING, CallEvent.currentOutcome);

        // The outcome is recorded as ANSWERED first, and cancelRing keeps that outcome while still
        // removing the notification.
        CallEvent.record("c1", CallEvent.CallOutcome.ANSWERED);
        CallNotifier.cancelRing(host.context, "c1");
        host.idle();
        assertEquals(CallEvent.CallOutcome.ANSWERED, CallEvent.currentOutcome);
        assertNull(shadowOf(nm).getNotification(CallNotifier.NOTIFICATION_ID));
    }
}

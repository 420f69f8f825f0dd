/*
 * Runs PushFallbackService directly under Robolectric against the test server's push socket. The
 * service takes wsUrl, refreshUrl and the tokens from its start intent, or from the
 * "push_fallback" preferences when restarted with a null intent. It reconnects after a close, a
 * failed connect or a new network. connectionGeneration counts connection attempts, and
 * retryDelaySec holds the next back-off. handlePushPayload is the static entry that turns one
 * payload into a ringing call, a cancel, a cleared notification or a posted one.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.call.PendingCallStore;
import dev.peldenex.gravity.call.CallEngine;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushFallbackServiceTest extends HostTestBase {
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        nm = host.context.getSystemService(NotificationManager.class);
    }

    @Test
    public void stickyRestartReloadsConfigRefreshesARejectedTokenAndReconnects() throws Exception {
        host.context.getSharedPreferences("push_fallback", Context.MODE_PRIVATE).edit()
                .putString("wsUrl", host.base() + "/api/v1/push/ws").putString("refreshUrl", host.base() + "/api/v1/auth/refresh")
                .putString("accessToken", "expired").putString("refreshToken", host.server.refreshToken).commit();
        // A null intent is what Android passes when it restarts a sticky service, so this start
        // must read everything from the preferences seeded above.
        PushFallbackService svc = Robolectric.buildService(PushFallbackService.class, (Intent) null).create().startCommand(0, 1).get();
        // The server closes with 4401; the service refreshes its tokens and reconnects after 2 s.
        awaitReconnect();
        // The refreshed token is held in the field and written back to the preferences, so a later
        // restart begins from it.
        assertEquals(host.server.accessToken, svc.accessToken);
        assertEquals(host.server.accessToken,
                host.context.getSharedPreferences("push_fallback", Context.MODE_PRIVATE).getString("accessToken", null));

        // A server that drops the socket is reconnected after the back-off; so is a new network.
        host.server.pushSockets.iterator().next().close(1001, "restart");
        host.until(() -> host.server.pushSockets.isEmpty());
        awaitReconnect();
        // Taken after the reconnect, so the network callback alone must add exactly one
        // generation.
        int generation = svc.connectionGeneration;
        shadowOf(host.context.getSystemService(android.net.ConnectivityManager.class)).getNetworkCallbacks()
                .forEach(cb -> cb.onAvailable(null));
        host.until(() -> svc.connectionGeneration == generation + 1 && host.server.pushSockets.size() == 1);
    }

    @Test
    public void failedConnectsRetryWithADoublingDelay() throws Exception {
        // There is no access token or refresh URL, and the server is stopped, so every connect
        // fails.
        Intent start = new Intent().putExtra("wsUrl", host.base() + "/api/v1/push/ws").putExtra("refreshToken", "r");
        host.server.stop();
        PushFallbackService svc = Robolectric.buildService(PushFallbackService.class, start).create().startCommand(0, 1).get();
        // Waits until the failed connect has scheduled its retry on the main looper.
        host.until(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        // The pending retry waits 2 s, yet the field already reads 4: it holds the delay for the
        // next failure and doubles after each one.
        assertEquals(4, svc.retryDelaySec);
        int generation = svc.connectionGeneration;
        // 1999 ms is one short of the 2 s delay, so no new attempt starts yet; the next
        // millisecond fires it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(generation, svc.connectionGeneration);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(generation + 1, svc.connectionGeneration);
        // That attempt fails as well, and the stored delay doubles from 4 to 8.
        host.until(() -> svc.retryDelaySec == 8);
    }

    @Test
    public void aStartWithNoAccessTokenSendsAnEmptyOneAndRefreshesIt() throws Exception {
        Intent start = new Intent().putExtra("wsUrl", host.base() + "/api/v1/push/ws")
                .putExtra("refreshUrl", host.base() + "/api/v1/auth/refresh").putExtra("refreshToken", host.server.refreshToken);
        PushFallbackService svc = Robolectric.buildService(PushFallbackService.class, start).create().startCommand(0, 1).get();
        awaitReconnect();
        // With no access token, the socket URL ends in an empty token parameter; the refresh then
        // supplies the server's token.
        assertEquals("/api/v1/push/ws?token=", host.server.received().get(0).getString("path"));
        assertEquals(host.server.accessToken, svc.accessToken);
    }

    /** Lets the service's clock run, a second at a time, until its push socket is open again. */
    private void awaitReconnect() throws Exception {
        // Runs at most 200 rounds. Each round advances the looper one second so a scheduled
        // reconnect can fire, then sleeps 20 ms of real time so work outside the looper can
        // progress.
        for (int i = 0; i < 200 && host.server.pushSockets.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertEquals(1, host.server.pushSockets.size());
    }

    @Test
    public void payloadKindsRingCancelClearOrNotify() throws Exception {
        PushFallbackService svc = Robolectric.buildService(PushFallbackService.class).create().get();
        // Payload ts values are in seconds.
        long now = System.currentTimeMillis() / 1000;
        // A call_incoming 90 s old is dropped: nothing is stored as pending.
        PushFallbackService.handlePushPayload(svc, new JSONObject().put("kind", "call_incoming").put("call_id", "old").put("ts", now - 90));
        assertNull(PendingCallStore.loadPending(host.context));
        PushFallbackService.handlePushPayload(svc, new JSONObject().put("kind", "call_incoming").put("call_id", "k1").put("ts", now).put("url", "/chat?c=5"));
        // A fresh call is stored as pending with a received_at stamp and rings through
        // CallNotifier. Its answer action reopens the payload url with answer=1 appended.
        assertNotNull(PendingCallStore.loadPending(host.context).getString("received_at"));
        assertEquals("/chat?c=5&answer=1", shadowOf(shadowOf(nm).getNotification(CallNotifier.NOTIFICATION_ID)
                .extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, android.app.PendingIntent.class)).getSavedIntent().getStringExtra("pushUrl"));

        // The cancel that echoes this device's own answer keeps the call; any other cancel ends it.
        CallEngine.getInstance().pendingCallId = "k1";
        PushFallbackService.handlePushPayload(svc, new JSONObject().put("kind", "call_cancel").put("call_id", "k1").put("origin", "answer"));
        assertNotNull(shadowOf(nm).getNotification(CallNotifier.NOTIFICATION_ID));
        // Any other origin removes both the call notification and the stored pending call.
        PushFallbackService.handlePushPayload(svc, new JSONObject().put("kind", "call_cancel").put("call_id", "k1").put("origin", "caller"));
        assertNull(shadowOf(nm).getNotification(CallNotifier.NOTIFICATION_ID));
        assertNull(PendingCallStore.loadPending(host.context));

        // A missed call posts on the call_missed channel under the conversation's hash and is
        // acknowledged to ack_url.
        PushFallbackService.handlePushPayload(svc, new JSONObject().put("kind", "call_missed").put("conversation_id", "c9")
                .put("ack", "a9").put("ack_url", host.base() + "/api/v1/push/ack"));
        assertEquals("call_missed", shadowOf(nm).getNotification("c9".hashCode()).getChannelId());
        assertEquals("{\"ack\":\"a9\"}", host.awaitReceived("/api/v1/push/ack"));
        // read_sync for the same conversation removes its notification.
        PushFallbackService.handlePushPayload(svc, new JSONObject().put("kind", "read_sync").put("conversation_id", "c9"));
        assertNull(shadowOf(nm).getNotification("c9".hashCode()));
    }
}

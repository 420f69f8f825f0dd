/*
 * Checks how the NativeCall plugin and the CallEngine singleton meet. Loading the plugin attaches
 * the engine to the plugin and the activity, replays its state and buffered events, and forwards
 * later emits to page listeners. Screen-share tests drive setScreen through the consent result and
 * ScreenCastService, both with and without a live call. joinCall sets up a live call against the
 * test server, which later tests use before they share a screen or lay out tiles. Because
 * CallEngine is a process-wide singleton, fields set on it before start carry into the activity.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;

import dev.peldenex.gravity.call.CallEngine;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class NativeCallPluginTest extends HostTestBase {

    @Test
    public void loadAttachesTheEngineAndReplaysItsStateAndBufferedEvents() throws Exception {
        CallEngine engine = CallEngine.getInstance();
        // State, an ended event and an error event are all set while no plugin is attached.
        engine.lastState = new JSONObject().put("phase", "waiting").put("callId", "k0");
        engine.emitEnded("remote", "k0");
        engine.emitError("socket_refused");
        MainActivity activity = host.start(MainActivity.class, null);

        // After start, the engine holds this plugin instance and this activity, and its platform
        // has an app context.
        assertSame(activity.getBridge().getPlugin("NativeCall").getInstance(), engine.plugin);
        assertSame(activity, engine.activityRef.get());
        assertNotNull(engine.platform.appContext);
        // Each listener is added after launch yet still gets the event that was emitted before it.
        assertEquals("waiting", host.awaitEvents(host.listen("NativeCall", "state"), 1).get(0).getString("phase"));
        assertEquals("remote", host.awaitEvents(host.listen("NativeCall", "ended"), 1).get(0).getString("reason"));
        assertEquals("socket_refused", host.awaitEvents(host.listen("NativeCall", "error"), 1).get(0).getString("code"));
        // getState answers with the same snapshot that was replayed.
        assertEquals("waiting", host.call("NativeCall", "getState", new JSONObject()).getJSONObject("data").getString("phase"));
    }

    @Test
    public void engineEventsReachThePageAndALateListenerGetsOnlyTheLatestSnapshot() throws Exception {
        host.start(MainActivity.class, null);
        CallEngine engine = CallEngine.getInstance();
        // Two speaking events are emitted before any listener exists.
        engine.emit("speaking", new JSONObject().put("pid", "a"));
        engine.emit("speaking", new JSONObject().put("pid", "b"));
        String speaking = host.listen("NativeCall", "speaking");
        String preview = host.listen("NativeCall", "preview");
        engine.emit("speaking", new JSONObject().put("pid", "c"));
        engine.emitPreview();

        List<JSONObject> got = host.awaitEvents(speaking, 2);
        Thread.sleep(200);
        // Exactly two events arrive, the buffered "b" and the live "c", so the earlier "a" was
        // dropped.
        assertEquals(2, host.events(speaking).size());
        assertEquals("b", got.get(0).getString("pid"));
        assertEquals("c", got.get(1).getString("pid"));
        // The preview event reports on as false.
        assertFalse(host.awaitEvents(preview, 1).get(0).getBoolean("on"));
    }

    @Test
    public void screenShareNeedsALiveCallAndConsentAndTimesOutWithoutTheCastService() throws Exception {
        host.start(MainActivity.class, null);
        JSONObject on = new JSONObject().put("on", true);
        // Turning sharing off succeeds with no call, while turning it on with no pending call
        // fails with no_session.
        assertEquals(true, host.call("NativeCall", "setScreen", new JSONObject().put("on", false)).getJSONObject("data").getBoolean("ok"));
        assertEquals("no_session", host.call("NativeCall", "setScreen", on).getJSONObject("error").getString("code"));

        // A pending call id is enough for setScreen to go on to consent.
        CallEngine.getInstance().pendingCallId = "k1";
        String refused = host.send("NativeCall", "setScreen", on);
        host.answerConsent(Activity.RESULT_CANCELED, null);
        // Cancelled consent answers with the error code "cancelled".
        assertEquals("cancelled", host.await(refused, 10000).getJSONObject("error").getString("code"));

        String granted = host.send("NativeCall", "setScreen", on);
        host.answerConsent(Activity.RESULT_OK, new Intent("consent"));
        // After consent is granted no reply comes within 300 ms; advancing the clock 15 s gives
        // "timeout" and stops ScreenCastService.
        assertEquals(null, host.await(granted, 300));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        assertEquals("timeout", host.await(granted, 10000).getJSONObject("error").getString("code"));
        assertEquals(ScreenCastService.class.getName(), shadowOf(host.activity().getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    /** Joins call k1 as the page does and waits until the server has it and the engine holds its session and media. */
    static CallEngine joinCall(AppHost host) throws Exception {
        CallEngine engine = CallEngine.getInstance();
        host.call("NativeCall", "join", new JSONObject().put("convId", "c1").put("callId", "k1").put("accept", true)
                .put("control", FarPeer.jwt(CallTestBase.U1)).put("wsUrl", host.server.url("/api/v1/calls/ws").replace("http", "ws")));
        // Waits until the server has seen call_accept for k1.
        host.awaitReceived("call_accept", "k1");
        // Polls until the engine holds both a session and media.
        host.until(() -> engine.session != null && engine.media != null);
        return engine;
    }

    @Test
    public void screenShareInALiveCallPublishesTheScreenTrack() throws Exception {
        host.start(MainActivity.class, null);
        CallEngine engine = joinCall(host);

        String share = host.send("NativeCall", "setScreen", new JSONObject().put("on", true).put("dual", true));
        host.answerConsent(Activity.RESULT_OK, new Intent("consent"));
        List<Intent> started = shadowOf(host.activity().getApplication()).getAllStartedServices();
        Intent cast = started.get(started.size() - 1);
        assertEquals(ScreenCastService.class.getName(), cast.getComponent().getClassName());
        // The last started service must be ScreenCastService, with the native and dual extras both
        // set.
        assertTrue(cast.getBooleanExtra("native", false) && cast.getBooleanExtra("dual", false));
        // Runs the started service, which then posts notification 379479.
        host.deliverServices();
        assertNotNull(shadowOf(host.context.getSystemService(NotificationManager.class)).getNotification(379479));
        JSONObject reply = host.await(share, 10000);
        assertTrue(reply.getJSONObject("data").getString("screenTrackId").startsWith("screen-"));
        // The reply names a track starting "screen-", and the server sees call_media with screen
        // true.
        host.awaitReceived("call_media", "\"screen\":true");
        host.call("NativeCall", "setScreen", new JSONObject().put("on", false));
        // Keeps running service work for up to 10 s until ScreenCastService is gone.
        for (long end = System.currentTimeMillis() + 10000; host.service(ScreenCastService.class) != null && System.currentTimeMillis() < end; Thread.sleep(10)) host.deliverServices();
        assertNull(host.service(ScreenCastService.class));
    }

    @Test
    public void loadInAnotherActivityMovesTheCallTilesIntoIt() throws Exception {
        MainActivity first = host.start(MainActivity.class, null);
        CallEngine engine = joinCall(host);
        // Lays out a single 100x100 "local" tile with layer "above".
        host.call("NativeCall", "layoutVideo", new JSONObject().put("tiles", new org.json.JSONArray()
                .put(new JSONObject().put("key", "local").put("layer", "above").put("w", 100).put("h", 100))));
        assertSame(first, engine.tilesActivity.get());
        app.call.TileManager old = engine.tiles;

        // Keeps the first controller so that activity can be torn down after the move is checked.
        org.robolectric.android.controller.ActivityController<? extends com.getcapacitor.BridgeActivity> firstController = host.controller;
        MainActivity second = host.start(MainActivity.class, null);
        assertSame(second, engine.tilesActivity.get());
        // Starting a second activity empties the old TileManager and puts the "local" tile in the
        // new one.
        assertTrue(old.tiles.isEmpty());
        assertTrue(engine.tiles.tiles.containsKey("local"));
        // Destroys the first activity only after the move has been checked.
        firstController.pause().stop().destroy();
    }
}

/*
 * Shared base for native call tests. setUp gives the server ICE servers, resets the tone shadow,
 * starts MainActivity and subscribes to NativeCall's state, ended and error events, whose handles
 * the wait helpers read. join makes the page's NativeCall.join call with a signed control token
 * and the signalling socket URL, and connect pairs it with a FarPeer to reach the active phase.
 * tick and settle step the app's clock and drain queued work so timers fire in a fixed order. The
 * socket and count helpers let tests watch or break the signalling link.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.*;

import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.WebRtcPeer;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToneGenerator;

/** Drives calls as the page does, with a far peer on the server stand-in; the app's call code runs on Robolectric's clock. */
@Config(instrumentedPackages = {"dev.peldenex.gravity.call", "app.call"})
public abstract class CallTestBase extends HostTestBase {
    // U1 carries only the subject u1. U1_IN_CALL also binds call k1 and conversation c1, the same
    // ids that join sends.
    static final String U1 = "{\"sub\":\"u1\"}", U1_IN_CALL = "{\"sub\":\"u1\",\"call_id\":\"k1\",\"conversation_id\":\"c1\"}";
    // Listener handles from host.listen, read later through host.events.
    String state, ended, error;

    @Before
    public void setUp() throws Exception {
        host.server.iceServers = "[{\"urls\":[\"stun:127.0.0.1:3478\"]}]";
        // The tone shadow is static, so it is reset to drop tones played by earlier tests.
        ShadowToneGenerator.reset();
        host.start(MainActivity.class, null);
        state = host.listen("NativeCall", "state");
        ended = host.listen("NativeCall", "ended");
        error = host.listen("NativeCall", "error");
    }

    JSONObject join(String claims, boolean accept) throws Exception {
        return join(claims, accept, "audio");
    }

    JSONObject join(String claims, boolean accept, String media) throws Exception {
        return host.call("NativeCall", "join", new JSONObject().put("convId", "c1").put("callId", "k1").put("media", media)
                .put("control", FarPeer.jwt(claims)).put("wsUrl", host.server.url("/api/v1/calls/ws").replace("http:", "ws:"))
                .put("accept", accept).put("device", "devA"));
    }

    /** The first state event with this phase. */
    JSONObject awaitPhase(String phase) throws Exception {
        return awaitState(0, s -> phase.equals(s.optString("phase")));
    }

    // Unlike Predicate, this check may throw, so it can call JSONObject methods that raise
    // JSONException.
    interface Check { boolean test(JSONObject s) throws Exception; }

    /** The first state event, from the given index on, that passes the check. */
    JSONObject awaitState(int from, Check wanted) throws Exception {
        // Polls every 10 ms for up to 10 seconds of wall time and re-reads the whole event list on
        // each pass, so a late state is still found.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            List<JSONObject> all = host.events(state);
            // from must not exceed the number of events already received, or subList throws. It
            // lets a test skip states it has already used.
            for (JSONObject s : all.subList(from, all.size())) if (wanted.test(s)) return s;
        }
        throw new AssertionError("no such state");
    }

    /** Advances the app's clock second by second, running what falls due on the main thread and the call worker. */
    void tick(int seconds) throws Exception {
        for (int i = 0; i < seconds; i++) {
            // It settles both before and after each one-second step, so work due at the old time
            // runs before the clock moves and work due at the new time runs before the next step;
            // tick(3) does six settles and moves the clock 3 seconds.
            settle();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            settle();
        }
    }

    /**
     * Runs what is due on the main thread and the call worker, and lets the callbacks the WebRTC
     * stand-in still owes (stats polls in flight; it delivers them in order) reach the worker.
     */
    void settle() throws Exception {
        host.idle();
        CallEngine engine = CallEngine.getInstance();
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // A task posted to the worker runs after everything already queued there.
        engine.backgroundQueue.post(() -> {
            for (Object peer : engine.peers.values()) {
                if (peer instanceof WebRtcPeer) {
                    ((WebRtcPeer) peer).connection.getStats(report -> engine.backgroundQueue.post(done::countDown));
                    return;
                }
            }
            // With no WebRtcPeer, one pass through the worker is enough.
            done.countDown();
        });
        assertTrue(done.await(5, java.util.concurrent.TimeUnit.SECONDS));
    }

    /** The server's side of the app's signalling socket. */
    okhttp3.WebSocket appSocket() {
        // The server keys members by subject and device, here u1 and devA from U1 and join.
        return host.server.calls.get("k1").members.get("u1.devA").ws;
    }

    /** Closes the app's signalling socket from the server and waits until the app saw it. */
    void closeAppSocket(int code) throws Exception {
        appSocket().close(code, "test");
        // Waits until the app's signalling socket reports itself disconnected.
        host.until(() -> !CallEngine.getInstance().signalSocket.connected);
    }

    /** Waits until the server stand-in received at least n requests or frames with all these texts. */
    void awaitCount(int n, String... texts) throws Exception {
        host.until(() -> host.received(texts).size() >= n);
    }

    List<String> sent(String type) {
        // Matches frames by text: the type field and this app's device devA.
        return host.received("\"type\":\"" + type + "\"", "\"device\":\"devA\"");
    }

    /** Joins a call the far peer u2.devB is in, answers the app's offers and waits for the active phase. */
    FarPeer connect(String media) throws Exception {
        FarPeer far = new FarPeer(host, "u2", "devB");
        // The far peer accepts and reads its call_state before the app joins, so the app joins a
        // call that already has a member and sends the offer.
        far.send("call_accept");
        far.take("call_state", null);
        join(U1, true, media);
        far.describe(far.take("call_signal", "offer"), true);
        far.exchangeIce("u1.devA");
        awaitPhase("active");
        // answering is set only after the active phase is reached.
        far.answering = true;
        return far;
    }
}

/*
 * Runs whole call sessions through the NativeCall plugin against the host's test server, with
 * FarPeer acting as the other devices on the call socket. Tests join as device devA of user u1 and
 * wait for phase, error and ended events. They advance time with tick to reach the keep-alive,
 * state-request, ringback and connect timeouts. Assertions read both the messages the server
 * received and what far peers take from the socket, so each step is checked from both ends.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.*;

import android.media.ToneGenerator;

import java.util.ArrayList;
import java.util.List;

import dev.peldenex.gravity.call.CallEngine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

/** Call sessions: join, signalling, negotiation, keep-alive, leave and end. */
public class CallEngineTest extends CallTestBase {
    /**
     * Collects the types of tones played so far, so tests can check the ringback tone and the end
     * beep.
     */
    List<Integer> tones() {
        List<Integer> out = new ArrayList<>();
        for (ShadowToneGenerator.Tone t : ShadowToneGenerator.getPlayedTones()) out.add(t.type());
        return out;
    }

    @Test
    public void joinOffersToThePeerInTheCallConnectsKeepsAliveAndLeaves() throws Exception {
        // The far peer accepts before the local join, so the local device finds it already in the
        // call and sends the offer.
        FarPeer far = new FarPeer(host, "u2", "devB");
        far.send("call_accept");
        far.take("call_state", null);
        join(U1, true);
        assertEquals("joining", host.awaitEvents(state, 1).get(0).getString("phase"));
        // The same token is expected on both the socket URL and the ICE server request.
        String token = FarPeer.jwt(U1);
        host.awaitReceived("/api/v1/calls/ws?device=devA&token=" + token);
        host.awaitReceived("/api/v1/calls/ice-servers?token=" + token);
        JSONObject offer = far.take("call_signal", "offer");
        assertEquals("u1.devA", offer.getString("from"));
        assertEquals(1, sent("call_accept").size());
        far.describe(offer, true);
        far.exchangeIce("u1.devA");
        assertEquals("connected", awaitPhase("active").getJSONObject("peerStates").getString("u2.devB"));
        // Reaching active starts OngoingCallService with the conversation's page url.
        android.content.Intent ongoing = org.robolectric.Shadows.shadowOf(host.activity().getApplication()).getNextStartedService();
        assertEquals(OngoingCallService.class.getName(), ongoing.getComponent().getClassName());
        assertEquals("/chat?c=c1", ongoing.getStringExtra("url"));

        FarPeer third = new FarPeer(host, "u3", "devC");
        third.send("call_accept");
        // There is no ping after 29 ticks and one at the 30th, so pings come every 30 ticks.
        tick(29);
        assertTrue(sent("call_ping").isEmpty());
        tick(1);
        host.awaitReceived("call_ping");
        // A peer that accepts mid-call logs a handoff line with no wanted network and no pair yet.
        host.awaitReceived("handoff peer=u3.devC want=- pair_net=- state=new restart=0");
        host.call("NativeCall", "leave", new JSONObject());
        far.take("call_peer_left", null);
        // Leaving sends call_leave with reason hangup and closes the socket with code 1000. It
        // then emits ended once, with reason local and the call id.
        assertTrue(sent("call_leave").get(0).contains("\"reason\":\"hangup\""));
        host.awaitReceived("/api/v1/calls/ws 1000");
        JSONObject end = host.awaitEvents(ended, 1).get(0);
        assertEquals("local", end.getString("reason"));
        assertEquals("k1", end.getString("callId"));
        // Waits so that any duplicate ended event would arrive before the count.
        Thread.sleep(300);
        assertEquals(1, host.events(ended).size());
        assertEquals("ended", awaitPhase("ended").getString("phase"));
    }

    @Test
    public void waitsWithRingbackAnswersALateJoinersOfferAndEndsWhenTheCallEnds() throws Exception {
        // Alone in the call, the session waits with the ringback tone, which stops after 30 ticks
        // and is logged.
        join(U1, true);
        awaitPhase("waiting");
        assertTrue(tones().contains(ToneGenerator.TONE_SUP_RINGTONE));
        tick(30);
        host.awaitReceived("ringback_stop t=30s");
        FarPeer far = new FarPeer(host, "u2", "devB");
        far.send("call_accept");
        far.take("call_state", null);
        // Here the far peer offers and the local device answers, the reverse of the first test.
        far.offer("u1.devA");
        far.describe(far.take("call_signal", "answer"), false);
        far.exchangeIce("u1.devA");
        JSONObject active = awaitPhase("active");
        assertEquals("cam-u2.devB", active.getJSONObject("tracks").getJSONArray("u2.devB").getJSONObject(0).getString("id"));

        // A remote call_leave ends the call with reason remote, and the end beep plays once the
        // looper idles.
        far.send("call_leave");
        assertEquals("remote", host.awaitEvents(ended, 1).get(0).getString("reason"));
        host.idle();
        assertTrue(tones().contains(ToneGenerator.TONE_PROP_BEEP2));
    }

    @Test
    public void signallingFollowsPendingStatePeersMediaReconnectsAndEndsOnClose() throws Exception {
        FarPeer far = new FarPeer(host, "u2", "devB");
        far.send("call_accept");
        far.take("call_state", null);
        // Joining with U1_IN_CALL still offers to the existing peer but sends no call_accept.
        join(U1_IN_CALL, false);
        far.take("call_signal", "offer");
        assertTrue(sent("call_accept").isEmpty());

        // A call_state_pending message delays the state request: none is sent after one tick, and
        // one is sent after the second.
        appSocket().send(new JSONObject().put("type", "call_state_pending").put("conversation_id", "c1").put("call_id", "k1").toString());
        host.awaitReceived("state_pending");
        tick(1);
        assertTrue(sent("call_state_req").isEmpty());
        tick(1);
        host.awaitReceived("call_state_req");

        FarPeer third = new FarPeer(host, "u3", "devC");
        third.send("call_accept");
        // A peer's call_media shows in peerMedia while its connection is still new; its later
        // call_leave removes it from participants.
        third.send("call_media", "mic", false, "cam", true);
        JSONObject s = awaitState(0, o -> o.getJSONObject("peerMedia").has("u3.devC"));
        assertTrue(s.getJSONObject("peerMedia").getJSONObject("u3.devC").getBoolean("cam"));
        assertEquals("new", s.getJSONObject("peerStates").getString("u3.devC"));
        // awaitState looks only at events after seen, so an earlier state still listing u3 cannot
        // satisfy it.
        int seen = host.events(state).size();
        third.send("call_leave");
        awaitState(seen, o -> !o.getJSONArray("participants").toString().contains("u3"));

        int reqs = sent("call_state_req").size();
        // A 1011 close makes the session reconnect on the next tick and request state again, which
        // gives two socket connections for devA.
        closeAppSocket(1011);
        tick(1);
        awaitCount(reqs + 1, "\"type\":\"call_state_req\"", "\"device\":\"devA\"");
        assertEquals(2, host.received("/api/v1/calls/ws?device=devA").size());

        // A normal 1000 close from the server ends the call as remote, with no error events.
        appSocket().close(1000, "over");
        assertEquals("remote", host.awaitEvents(ended, 1).get(0).getString("reason"));
        assertTrue(host.events(error).isEmpty());
    }

    @Test
    public void refusedJoinsFailAndUnconnectedCallsEndAfterThirtySeconds() throws Exception {
        // A join without callId is refused at once with bad_args.
        JSONObject bad = host.call("NativeCall", "join", new JSONObject().put("convId", "c1"));
        assertFalse(bad.getBoolean("success"));
        assertEquals("bad_args", bad.getJSONObject("error").getString("code"));

        // A control value the server rejects yields socket_refused and ends the call as failed.
        host.call("NativeCall", "join", new JSONObject().put("convId", "c1").put("callId", "k1").put("control", "not-a-token")
                .put("wsUrl", host.server.url("/api/v1/calls/ws")));
        assertEquals("socket_refused", host.awaitEvents(error, 1).get(0).getString("code"));
        assertEquals("failed", host.awaitEvents(ended, 1).get(0).getString("reason"));

        FarPeer far = new FarPeer(host, "u2", "devB");
        far.send("call_accept");
        far.take("call_state", null);
        join(U1, true);
        far.take("call_signal", "offer");
        // The unanswered offer is sent again by tick 4, and at tick 29 the call is still alive. By
        // tick 31 it fails with call_connect_failed, ends as failed, and the far peer is told
        // call_ended.
        tick(4);
        far.take("call_signal", "offer");
        tick(25);
        assertEquals(1, host.events(ended).size());
        tick(2);
        assertEquals("call_connect_failed", host.awaitEvents(error, 2).get(1).getString("code"));
        assertEquals("failed", host.awaitEvents(ended, 2).get(1).getString("reason"));
        far.take("call_ended", null);

        int seen = host.events(state).size();
        join(U1_IN_CALL, false);
        // While waiting in a call, a 4403 close is treated as refused rather than as a drop to
        // reconnect from.
        awaitState(seen, o -> o.optString("phase").equals("waiting"));
        appSocket().close(4403, "forbidden");
        assertEquals("socket_refused", host.awaitEvents(error, 3).get(2).getString("code"));
        assertEquals("failed", host.awaitEvents(ended, 3).get(2).getString("reason"));
    }

    @Test
    public void anOfferBeforeTheFirstStateKeepsThePeerItCreated() throws Exception {
        join(U1, false);
        host.until(() -> CallEngine.getInstance().session != null);
        CallEngine engine = CallEngine.getInstance();
        JSONObject offer = new JSONObject().put("type", "call_signal").put("call_id", "k1").put("from", "u2.devB").put("kind", "offer");
        JSONObject snapshot = new JSONObject().put("type", "call_state").put("call_id", "k1")
                .put("participants", new JSONArray().put("u1.devA").put("u2.devB"));
        Object[] peer = new Object[2];
        // Both messages are handled inside one background-queue task, so nothing runs between
        // them; the peer built for the offer must survive the first snapshot that lists it.
        engine.backgroundQueue.post(() -> {
            engine.session.handleMessage(offer);
            peer[0] = engine.peers.get("u2.devB");
            engine.session.handleMessage(snapshot);
            peer[1] = engine.peers.get("u2.devB");
        });
        // Lets the posted task finish before the captured peers are read.
        settle();
        assertNotNull(peer[0]);
        assertSame(peer[0], peer[1]);
    }

    @Test
    public void aSiblingDeviceInTheCallMutesOwnMicAndALeaveQueuedOfflineHangsUpOverHttp() throws Exception {
        // A second device of the same user.
        FarPeer sibling = new FarPeer(host, "u1", "devS");
        sibling.send("call_accept");
        sibling.take("call_state", null);
        join(U1, true);
        sibling.describe(sibling.take("call_signal", "offer"), true);
        // Consumes call_media messages until one reports the mic off, since earlier ones may still
        // show it on.
        while (sibling.take("call_media", null).getBoolean("mic")) { }
        // The local mic is turned off because a sibling device is in the call, and a telemetry
        // line names that sibling.
        assertFalse(awaitPhase("connecting").getJSONObject("local").getBoolean("micOn"));
        host.awaitReceived("sibling_audio_muted peer=u1.devS");

        // With the socket closed, stopOngoingCall still ends the call locally, and the hang-up
        // goes over HTTP with the user's bearer token; the sibling then hears call_ended.
        closeAppSocket(1011);
        host.call("CallAudio", "stopOngoingCall", new JSONObject());
        assertEquals("local", host.awaitEvents(ended, 1).get(0).getString("reason"));
        host.awaitReceived("/api/v1/calls/hangup");
        JSONObject hangup = host.server.received().stream().filter(r -> r.optString("path").equals("/api/v1/calls/hangup")).findFirst().get();
        assertEquals("Bearer " + FarPeer.jwt(U1), hangup.getString("authorization"));
        sibling.take("call_ended", null);
    }
}

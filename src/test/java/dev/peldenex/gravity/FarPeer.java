/*
 * Acts as the remote participant of a call. It opens a signalling WebSocket to the test server
 * with an unsigned token and waits for the hello, then drives an org.webrtc PeerConnection to
 * offer, answer and swap ICE candidates. Socket messages land in inbox unless auto-answering is
 * on. take() polls that queue while idling the app's main looper, so the app can keep working.
 * Candidates gathered by the observer queue up for exchangeIce. Construct first, then offer or
 * describe, then exchangeIce.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.webrtc.*;

/** The far side of a call in tests: a signalling socket on the server stand-in and the org.webrtc stand-in's own connection. */
final class FarPeer extends WebSocketListener implements PeerConnection.Observer {
    /**
     * Filled on OkHttp's socket thread and drained on the test thread, so it uses a blocking queue
     * for the handoff.
     */
    final LinkedBlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();
    /**
     * Fed by onIceCandidate as the connection gathers candidates; exchangeIce takes them in order.
     */
    final LinkedBlockingQueue<IceCandidate> candidates = new LinkedBlockingQueue<>();
    final AppHost host;
    final String pid;
    WebSocket ws;
    PeerConnection pc;
    PeerConnectionFactory factory;

    /**
     * Produces three dot-separated parts: a header naming alg "none", then the given claims, both
     * as unpadded URL-safe Base64, and a literal "sig" as the last part.
     */
    static String jwt(String claims) {
        int f = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), f) + "."
                + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), f) + ".sig";
    }

    FarPeer(AppHost host, String user, String device) throws Exception {
        this.host = host;
        // pid doubles as the media stream id and the suffix of both track ids.
        pid = user + "." + device;
        ws = new OkHttpClient().newWebSocket(new Request.Builder().url(host.server.url("/api/v1/calls/ws")
                + "?device=" + device + "&token=" + jwt("{\"sub\":\"" + user + "\",\"dev\":\"" + device + "\"}")).build(), this);
        // The constructor returns only after the server's hello, so later sends go over a greeted
        // socket.
        take("call_ws_hello", null);
    }

    /** Once set, the app's offers are answered as they come, as a far client does. */
    volatile boolean answering;

    @Override public void onMessage(WebSocket w, String text) {
        try {
            JSONObject m = new JSONObject(text);
            // Once answering is set, offers are answered right away on the socket thread and never
            // reach inbox, so take() cannot see them.
            if (answering && "offer".equals(m.optString("kind"))) describe(m, true);
            else inbox.add(m);
        } catch (Exception e) {
            // A message that fails to parse or answer is thrown on the socket thread instead of
            // being queued.
            throw new RuntimeException(e);
        }
    }

    void send(String type, Object... kv) throws Exception {
        // Every message carries conversation c1 and call k1, the ids the call tests use.
        JSONObject m = new JSONObject().put("type", type).put("conversation_id", "c1").put("call_id", "k1");
        // kv alternates keys and values; an odd count fails on the last key.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        ws.send(m.toString());
    }

    /** Waits for the next message of this type (and signal kind), dropping others before it. */
    JSONObject take(String type, String kind) throws Exception {
        // Ten-second deadline; each pass idles the host first, so app work the message depends on
        // can run.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            host.idle();
            JSONObject m = inbox.poll(20, TimeUnit.MILLISECONDS);
            // Messages that don't match are discarded, not put back.
            if (m != null && m.optString("type").equals(type) && (kind == null || kind.equals(m.optString("kind")))) return m;
        }
        throw new AssertionError("no " + type + " " + kind);
    }

    PeerConnection connection() {
        // Created lazily once, so the same connection serves offers, answers and ICE.
        if (pc != null) return pc;
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        pc = factory.createPeerConnection(new PeerConnection.RTCConfiguration(Collections.emptyList()), this);
        // Audio and video tracks share the stream id pid.
        pc.addTrack(factory.createAudioTrack("audio-" + pid, factory.createAudioSource(new MediaConstraints())), Collections.singletonList(pid));
        pc.addTrack(factory.createVideoTrack("cam-" + pid, factory.createVideoSource(false)), Collections.singletonList(pid));
        return pc;
    }

    /** Counts down once a description is created (and then set) or set. */
    SdpObserver observer(CountDownLatch done) {
        return new SdpObserver() {
            // The same observer sets the local description, so a create counts down twice: once
            // here and once in onSetSuccess.
            public void onCreateSuccess(SessionDescription d) { pc.setLocalDescription(this, d); done.countDown(); }
            public void onSetSuccess() { done.countDown(); }
            public void onCreateFailure(String e) { throw new AssertionError(e); }
            public void onSetFailure(String e) { throw new AssertionError(e); }
        };
    }

    /** Sets the app's description and, for an offer, answers it. */
    void describe(JSONObject signal, boolean answer) throws Exception {
        // For an answer the count is 3: remote set, answer created, local set. A plain describe
        // only waits for the remote set.
        CountDownLatch done = new CountDownLatch(answer ? 3 : 1);
        JSONObject d = signal.getJSONObject("data");
        connection().setRemoteDescription(observer(done), new SessionDescription(SessionDescription.Type.valueOf(d.getString("type").toUpperCase()), d.getString("sdp")));
        if (answer) pc.createAnswer(observer(done), new MediaConstraints());
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The answer goes back to whichever participant sent the offer, taken from its "from"
        // field.
        if (answer) signal("answer", new JSONObject().put("type", "answer").put("sdp", pc.getLocalDescription().description), signal.getString("from"));
    }

    /** Offers to the app's participant. */
    void offer(String to) throws Exception {
        // Counts 2: offer created, then local description set.
        CountDownLatch done = new CountDownLatch(2);
        connection().createOffer(observer(done), new MediaConstraints());
        assertTrue(done.await(5, TimeUnit.SECONDS));
        signal("offer", new JSONObject().put("type", "offer").put("sdp", pc.getLocalDescription().description), to);
    }

    void signal(String kind, JSONObject data, String to) throws Exception {
        send("call_signal", "to", to, "kind", kind, "data", data);
    }

    /** Sends this side's candidate and adds the app's. */
    void exchangeIce(String to) throws Exception {
        // Waits up to 5 seconds for this side's first gathered candidate.
        IceCandidate mine = candidates.poll(5, TimeUnit.SECONDS);
        signal("ice", new JSONObject().put("candidate", new JSONObject().put("candidate", mine.sdp)
                .put("sdpMid", mine.sdpMid).put("sdpMLineIndex", mine.sdpMLineIndex)), to);
        // The app's candidate is nested as data.candidate, with the same three fields this side
        // sends.
        JSONObject c = take("call_signal", "ice").getJSONObject("data").getJSONObject("candidate");
        assertTrue(pc.addIceCandidate(new IceCandidate(c.getString("sdpMid"), c.getInt("sdpMLineIndex"), c.getString("candidate"))));
    }

    /**
     * The remaining observer callbacks are unused; only onIceCandidate feeds state.
     */
    public void onSignalingChange(PeerConnection.SignalingState s) {}
    public void onIceConnectionChange(PeerConnection.IceConnectionState s) {}
    public void onIceConnectionReceivingChange(boolean b) {}
    public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
    public void onIceCandidate(IceCandidate c) { candidates.add(c); }
    public void onIceCandidatesRemoved(IceCandidate[] c) {}
    public void onAddStream(MediaStream s) {}
    public void onRemoveStream(MediaStream s) {}
    public void onDataChannel(DataChannel d) {}
    public void onRenegotiationNeeded() {}
}

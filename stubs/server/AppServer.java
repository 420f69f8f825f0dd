// Stands in for the app's own server, which can't be had here: call signalling, the push socket,
// presence, acks and telemetry, served by okhttp's MockWebServer on a loopback port.
package server;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves:
 * - /api/v1/calls/ws?device=D&token=T: call signalling. The user is the token's sub (no signature
 *   check; an unreadable token is closed with 4401) and the participant is user.D. A token that
 *   also carries call_id (conversation_id, media) joins that call on connect; call_accept and
 *   call_state_req join the call they name.
 * - GET /api/v1/calls/ice-servers?token=T, GET /api/v1/calls/engine-config, POST
 *   /api/v1/calls/hangup (bearer: the sockets opened with that token leave their calls).
 * - /api/v1/push/ws?token=T: push socket for the current access token (else closed with 4401).
 * - POST /api/v1/presence/location (bearer: the current access token, else 401), POST
 *   /api/v1/auth/refresh {refresh_token} -> {access_token, refresh_token}, both rotated.
 * - POST /api/v1/telemetry/client-error, /api/v1/push/ring-ack, /api/v1/push/ack and
 *   /api/v1/calls/decline: kept.
 * - Admin: POST /admin/push sends its body to every push socket and answers {sent}; GET
 *   /admin/received lists what the app sent.
 */
public final class AppServer extends Dispatcher {

    /** JSON array of {urls, username, credential, metered}, served as iceServers. */
    public volatile String iceServers = "[]";
    /** Served as field_trials. */
    public volatile String fieldTrials = "";
    /** The current presence and push tokens. A refresh replaces both. */
    public volatile String accessToken = UUID.randomUUID().toString();
    public volatile String refreshToken = UUID.randomUUID().toString();

    public final MockWebServer web = new MockWebServer();
    public final List<JSONObject> received = new ArrayList<>();
    public final Map<String, Call> calls = new HashMap<>();
    public final Set<WebSocket> pushSockets = new CopyOnWriteArraySet<>();

    /** Starts on the loopback address; port 0 takes any free port. */
    public AppServer start(int port) throws IOException {
        web.setDispatcher(this);
        web.start(InetAddress.getLoopbackAddress(), port);
        return this;
    }

    /** For example url("/api/v1/calls/ws"); the app turns ws:// and http:// alike into http. */
    public String url(String path) {
        return web.url(path).toString();
    }

    public void stop() throws IOException {
        web.shutdown();
    }

    /** Requests, signalling frames and close codes (method CLOSE), oldest first: {method, path, authorization?, body}. */
    public synchronized List<JSONObject> received() {
        return new ArrayList<>(received);
    }

    /** Sends a payload to every open push socket and returns how many took it. */
    public int push(String payload) {
        int sent = 0;
        for (WebSocket socket : pushSockets) {
            if (socket.send(payload)) sent++;
        }
        return sent;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        String body = request.getBody().readUtf8();
        String auth = request.getHeader("Authorization");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        try {
            if (path.equals("/admin/received")) return reply(200, new JSONArray(received()).toString());
            if (path.equals("/admin/push")) return reply(200, "{\"sent\":" + push(body) + "}");
            record(request.getMethod(), request.getPath(), auth, body);
            switch (path) {
                case "/api/v1/calls/ws":
                case "/api/v1/push/ws":
                    return new MockResponse().withWebSocketUpgrade(new Socket(path, url.queryParameter("device"), url.queryParameter("token")));
                case "/api/v1/calls/ice-servers":
                    if (claims(url.queryParameter("token")) == null) return reply(401, "{}");
                    return reply(200, new JSONObject().put("iceServers", new JSONArray(iceServers)).toString());
                case "/api/v1/calls/engine-config":
                    return reply(200, new JSONObject().put("field_trials", fieldTrials).toString());
                case "/api/v1/calls/hangup":
                    return reply(hangUp(bearer) ? 200 : 401, "{}");
                case "/api/v1/presence/location":
                    return reply(accessToken.equals(bearer) ? 200 : 401, "{}");
                case "/api/v1/auth/refresh":
                    return refresh(new JSONObject(body).optString("refresh_token"));
                case "/api/v1/telemetry/client-error":
                case "/api/v1/push/ring-ack":
                case "/api/v1/push/ack":
                case "/api/v1/calls/decline":
                    return reply(200, "{}");
            }
        } catch (JSONException e) {
            return reply(400, "{}");
        }
        return reply(404, "{}");
    }

    static MockResponse reply(int code, String json) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json);
    }

    synchronized void record(String method, String path, String auth, String body) {
        try {
            received.add(new JSONObject().put("method", method).put("path", path).put("authorization", auth).put("body", body));
        } catch (JSONException ignored) {
        }
    }

    /** The token's payload claims, or null when it is not a JWT whose payload has a sub. */
    static JSONObject claims(String token) {
        try {
            String payload = token.split("\\.")[1].replace('+', '-').replace('/', '_');
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
            return claims.optString("sub").isEmpty() ? null : claims;
        } catch (Exception e) {
            return null;
        }
    }

    synchronized MockResponse refresh(String token) throws JSONException {
        if (!token.equals(refreshToken)) return reply(401, "{}");
        accessToken = UUID.randomUUID().toString();
        refreshToken = UUID.randomUUID().toString();
        return reply(200, new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken).toString());
    }

    synchronized boolean hangUp(String token) throws JSONException {
        if (claims(token) == null) return false;
        for (Call call : new ArrayList<>(calls.values())) {
            for (Socket member : new ArrayList<>(call.members.values())) {
                if (token.equals(member.token)) leave(call, member);
            }
        }
        return true;
    }

    static JSONObject message(String type, Call call) throws JSONException {
        return new JSONObject().put("type", type).put("conversation_id", call.conversation).put("call_id", call.id);
    }

    static JSONObject peerEvent(String type, Call call, Socket socket) throws JSONException {
        return message(type, call).put("participant", socket.pid).put("user_id", socket.user)
                .put("participants", new JSONArray(call.members.keySet()));
    }

    static void toOthers(Call call, String pid, JSONObject message) {
        for (Socket member : call.members.values()) {
            if (!member.pid.equals(pid)) member.ws.send(message.toString());
        }
    }

    /** Adds the socket's participant (a rejoin only takes the new socket) and sends it the state. */
    synchronized void join(Socket socket, String callId, String conversation, String media) throws JSONException {
        Call call = calls.get(callId);
        if (call == null) calls.put(callId, call = new Call(callId, conversation, media));
        boolean fresh = call.members.put(socket.pid, socket) == null;
        socket.ws.send(message("call_state", call).put("participants", new JSONArray(call.members.keySet()))
                .put("media", call.media).put("started_at", call.startedAt).toString());
        if (fresh) toOthers(call, socket.pid, peerEvent("call_peer_joined", call, socket));
    }

    /** A call left with one participant or none is over. */
    synchronized void leave(Call call, Socket socket) throws JSONException {
        if (call.members.remove(socket.pid) == null) return;
        if (call.members.size() > 1) {
            toOthers(call, socket.pid, peerEvent("call_peer_left", call, socket));
            return;
        }
        calls.remove(call.id);
        toOthers(call, socket.pid, message("call_ended", call));
    }

    synchronized void handle(Socket socket, JSONObject message) throws JSONException {
        String type = message.optString("type");
        String callId = message.optString("call_id");
        if (callId.isEmpty()) return;
        if (type.equals("call_accept") || type.equals("call_state_req")) {
            join(socket, callId, message.optString("conversation_id"), null);
            return;
        }
        Call call = calls.get(callId);
        if (call == null || !call.members.containsKey(socket.pid)) return;
        // After a reconnect the participant's newest socket gets its messages.
        call.members.put(socket.pid, socket);
        switch (type) {
            case "call_leave":
                leave(call, socket);
                break;
            case "call_media":
                toOthers(call, socket.pid, message.put("participant", socket.pid).put("user_id", socket.user));
                break;
            case "call_signal":
                Socket to = call.members.get(message.optString("to"));
                if (to != null) to.ws.send(message.put("from", socket.pid).toString());
                break;
        }
    }

    public static final class Call {
        public final String id;
        public final String conversation;
        public final String media;
        public final long startedAt = System.currentTimeMillis();
        /** Participant ids in join order, each with its newest socket. */
        public final LinkedHashMap<String, Socket> members = new LinkedHashMap<>();

        Call(String id, String conversation, String media) {
            this.id = id;
            this.conversation = conversation;
            this.media = media;
        }
    }

    /** One signalling or push socket. A closed one keeps its participant in its calls. */
    public final class Socket extends WebSocketListener {
        public final String path;
        public final String device;
        public final String token;
        public WebSocket ws;
        public String user;
        public String pid;

        Socket(String path, String device, String token) {
            this.path = path;
            this.device = device;
            this.token = token;
        }

        @Override
        public void onOpen(WebSocket ws, Response response) {
            this.ws = ws;
            if (path.equals("/api/v1/push/ws")) {
                if (accessToken.equals(token)) pushSockets.add(ws);
                else ws.close(4401, "token");
                return;
            }
            JSONObject claims = claims(token);
            if (claims == null) {
                ws.close(4401, "token");
                return;
            }
            user = claims.optString("sub");
            pid = device == null || device.isEmpty() ? user : user + "." + device;
            try {
                ws.send(new JSONObject().put("type", "call_ws_hello").put("participant", pid).put("user_id", user).toString());
                String callId = claims.optString("call_id");
                if (!callId.isEmpty()) join(this, callId, claims.optString("conversation_id"), claims.optString("media", null));
            } catch (JSONException ignored) {
            }
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            record("WS", path, null, text);
            try {
                handle(this, new JSONObject(text));
            } catch (JSONException ignored) {
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            record("CLOSE", path, null, String.valueOf(code));
            ws.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            pushSockets.remove(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            pushSockets.remove(ws);
        }
    }

    /** Runs on a loopback port (the first argument, default any) until stopped. */
    public static void main(String[] args) throws Exception {
        AppServer server = new AppServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("App server stand-in at " + server.url("/") + " access token " + server.accessToken
                + " refresh token " + server.refreshToken);
        Thread.currentThread().join();
    }
}

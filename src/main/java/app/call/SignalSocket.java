/*
 * Keeps a signaling WebSocket to the call server open for the life of a call. Listener callbacks,
 * except onClosing, post tasks to the scheduler, and those tasks change the socket state. Each
 * connect() increments generation and gives its listener that value, which lets the tasks ignore
 * events from replaced sockets. Messages sent while disconnected wait in a bounded queue that
 * OpenTask flushes. A non-final close reconnects with backoff, while a final close ends the call
 * and unregisters the default-network callback.
 */
package app.call;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.CallRef;
import dev.peldenex.gravity.call.CallSession;

import threading.HandlerExecutor;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

public final class SignalSocket implements SignalChannel {

    private static final String TAG = "CallSignal";

    /**
     * Reconnect delays in seconds, indexed by attempts; any attempt past the end reuses the last
     * entry.
     */
    public static final int[] BACKOFF_SECONDS = {1, 2, 4, 8, 15};

    public final String url;
    public final TransportInspector transportInspector;
    public final HandlerExecutor scheduler;
    public final CallRef call;
    public final OkHttpClient client;
    /**
     * Outgoing messages waiting for a connection, oldest first; enqueue keeps the queue at 64
     * entries or fewer.
     */
    public final ArrayDeque<PendingMessage> pending = new ArrayDeque<>();

    public WebSocket socket;
    public NetworkSnapshot lastNetwork;

    public boolean connected = false;
    public boolean closed = false;
    public int attempts = 0;
    /**
     * Incremented by each connect(); listener tasks compare the value they captured with this one.
     */
    public int generation = 0;
    /**
     * Set the first time connect() reaches registration, so reconnects never register a network
     * callback again.
     */
    public boolean networkRegistered = false;
    public boolean reconnectScheduled = false;

    public SignalSocket(
            TransportInspector transportInspector,
            String url,
            String token,
            HandlerExecutor scheduler,
            CallRef call
    ) {
        // Pings every 25 seconds keep the connection alive, and a failed ping fails the socket. A
        // connect attempt that takes longer than 15 seconds ends in onFailure.
        OkHttpClient client = new OkHttpClient.Builder()
                .pingInterval(25, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .build();

        this.transportInspector = transportInspector;
        // Example: a url "/ws" becomes "/ws?token=T", and "/ws?v=2" becomes "/ws?v=2&token=T".
        String separator = url.contains("?") ? "&" : "?";
        this.url = url + separator + "token=" + token;
        this.scheduler = scheduler;
        this.call = call;
        this.client = client;
    }

    public final void enqueue(JSONObject message) {
        ArrayDeque<PendingMessage> queue = pending;
        // When full, drop the oldest message that is not a leave or accept, else the oldest one.
        if (queue.size() >= 64) {
            boolean dropped = false;
            Iterator<PendingMessage> iterator = queue.iterator();
            while (iterator.hasNext()) {
                PendingMessage item = iterator.next();
                String type = item.json.optString("type", "");
                if (!"call_leave".equals(type) && !"call_accept".equals(type)) {
                    iterator.remove();
                    dropped = true;
                    break;
                }
            }

            // Every queued message is a leave or an accept, so the oldest of them is dropped.
            if (!dropped) {
                queue.pollFirst();
            }
        }
        // The timestamp lets OpenTask drop stale signal and ping messages when flushing.
        queue.addLast(new PendingMessage(message, System.currentTimeMillis()));
    }

    public final void connect() {
        // After a final close, no new socket is created.
        if (closed) {
            return;
        }

        final int gen = ++generation;
        // The old socket is cancelled rather than closed; its late callbacks carry the old
        // generation and are ignored.
        WebSocket current = socket;
        if (current != null) {
            current.cancel();
        }
        connected = false;

        Request request = new Request.Builder().url(url).build();
        SocketCallbacks listener = new SocketCallbacks() {

            @Override
            public final void onClosed(WebSocket socket, int code, String reason) {
                scheduler.post(new CloseTask(this, gen, code));
            }

            @Override
            public final void onClosing(WebSocket socket, int code, String reason) {
                // Echoes the server's close code to complete the close handshake; a close without
                // a code (reported as the reserved 1005) is answered with 1000. onClosed follows.
                socket.close(code == 1005 ? 1000 : code, null);
            }

            @Override
            public final void onFailure(WebSocket socket, Throwable error, Response response) {
                // -1 means no HTTP response was received; CloseMapTask turns it into a non-final
                // close.
                int code = response != null ? response.code() : -1;
                Log.w(TAG, "failure: " + error + (code > 0 ? " http " + code : ""));
                scheduler.post(new CloseMapTask(this, gen, code));
            }

            @Override
            public final void onMessage(WebSocket socket, String text) {
                JSONObject json;
                try {
                    json = new JSONObject(text);
                } catch (Exception e) {
                    // Text that does not parse as a JSON object is dropped without being logged.
                    return;
                }
                scheduler.post(new HandleMessageTask(this, gen, json));
            }

            @Override
            public final void onOpen(WebSocket socket, Response response) {
                scheduler.post(new OpenTask(this, gen, socket));
            }
        };
        socket = client.newWebSocket(request, listener);

        // If transportInspector already holds a callback, none is registered and that callback
        // stays in place. A failed registration clears the field, so a later socket built with the
        // same inspector can try again.
        if (!networkRegistered && transportInspector != null) {
            networkRegistered = true;
            SocketRef sink = new SocketRef(this);
            NetworkMonitor callback = transportInspector.callback;
            if (callback == null) {
                ConnectivityManager cm = (ConnectivityManager)
                        transportInspector.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    callback = new NetworkMonitor(sink);
                    transportInspector.callback = callback;
                    try {
                        cm.registerDefaultNetworkCallback(callback);
                    } catch (Throwable t) {
                        transportInspector.callback = null;
                    }
                }
            }
        }
    }

    public static void handleClosed(SignalSocket signal, int wasGeneration, int code) {
        // Events from a replaced connection, or events arriving after the final close, are
        // ignored.
        if (wasGeneration != signal.generation || signal.closed) {
            return;
        }

        signal.connected = false;
        // Normal close and auth rejections end the session; anything else reconnects with backoff.
        boolean finalClose = code == 1000 || code == 4401 || code == 4403;
        Log.i(TAG, "closed code=" + code + (finalClose ? " (final)" : ""));

        CallEngine session = signal.call.call;
        if (session.joinRequest != null) {
            CallSession callSession = session.session;
            if (callSession != null) {
                // Marking the session started makes the next OpenTask resync the call state after
                // reconnecting.
                callSession.started = true;
            }

            if (finalClose) {
                if (code == 1000) {
                    session.endDetail = "ws_1000";
                    session.endCall("remote");
                } else {
                    session.endDetail = "ws_" + code;
                    session.logEvent("socket refused code=" + code, null);
                    session.emitError("socket_refused");
                    session.endCall("failed");
                }
            }
        }

        if (finalClose) {
            // Closing is final: later connect and send calls do nothing.
            signal.closed = true;
            signal.unregisterNetwork();
            return;
        }

        // Example: attempts 0 waits 1 s, attempts 3 waits 8 s, and 4 or more waits 15 s. OpenTask
        // resets attempts to 0 after a successful open.
        int index = Math.min(Math.max(signal.attempts, 0), BACKOFF_SECONDS.length - 1);
        long delayMs = BACKOFF_SECONDS[index] * 1000L;
        signal.attempts++;
        signal.scheduler.postDelayed(new androidx.activity.CallTimeoutRunnable(signal, 6), delayMs);
    }

    public final void send(JSONObject message) {
        if (closed) {
            return;
        }
        if (connected) {
            WebSocket current = socket;
            if (current != null) {
                // A send that the socket refuses, or a missing socket, falls back to the queue, so
                // the message goes out on the next open.
                if (!current.send(message.toString())) {
                    enqueue(message);
                }
                return;
            }
        }
        enqueue(message);
    }

    /**
     * Removes whatever callback transportInspector holds and clears the field. Errors from the
     * system call are swallowed, and a second call does nothing until connect() registers again.
     */
    public final void unregisterNetwork() {
        if (!networkRegistered) {
            return;
        }
        TransportInspector transports = transportInspector;
        if (transports == null) {
            return;
        }
        networkRegistered = false;
        NetworkMonitor callback = transports.callback;
        if (callback != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager)
                        transports.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    cm.unregisterNetworkCallback(callback);
                }
            } catch (Exception ignored) {
            }
            transports.callback = null;
        }
    }

    /** WebSocket listener that exposes the socket it belongs to. */
    public abstract class SocketCallbacks extends WebSocketListener {
        /**
         * Gives the posted tasks a way back to the socket from the listener they were created in.
         */
        public final SignalSocket outer = SignalSocket.this;
    }

    /**
     * A queued outgoing message. Its text is serialized once, when the message is enqueued.
     * OpenTask sends this text and reads the message type from json.
     */
    public static final class PendingMessage {

        public final JSONObject json;
        public final String text;
        public final long timestamp;

        public PendingMessage(JSONObject json, long timestamp) {
            this.json = json;
            this.text = json.toString();
            this.timestamp = timestamp;
        }
    }
}

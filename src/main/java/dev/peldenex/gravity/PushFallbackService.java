/*
 * Keeps a push WebSocket open from a foreground service, taking its endpoint and tokens from the
 * start Intent or, when the Intent has none, from the push_fallback preferences. connect opens a
 * socket tagged with a new generation number. Its listener ignores pings, sends other frames to
 * handlePushPayload, and after any failure or close schedules connect again with doubling back-off
 * on the main handler. A 4401 close first refreshes the tokens over HTTP. The stopped flag,
 * connectionGeneration and retryDelaySec are shared between the main thread and OkHttp's callback
 * threads.
 */
package dev.peldenex.gravity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

import app.call.PendingCallStore;
import dev.peldenex.gravity.call.CallEngine;

/**
 * Android foreground service for real-time push delivery.
 *
 * Operation:
 * - connects to the configured WebSocket URL with the access token as ?token=
 * - parses payload frames and shows notifications / call rings for them
 * - OkHttp protocol-level ping every 4 minutes
 * - exponential back-off on disconnect: 2s → 300s cap
 * - config is persisted so a restart without extras reuses it
 */
public class PushFallbackService extends Service {

    public static final int DEFAULT_FLAGS = 0;

    /**
     * One client serves every socket and the token refresh, with a protocol ping every 4 minutes
     * keeping idle sockets alive.
     */
    public OkHttpClient okHttpClient;
    /**
     * The current socket only; connect cancels and replaces it.
     */
    public WebSocket webSocket;
    public Handler mainHandler;
    /**
     * Set only in onDestroy; connect and scheduleReconnect both check it, so a late callback
     * cannot reopen the socket.
     */
    public boolean stopped = false;
    public String wsUrl;
    public String refreshUrl;
    public volatile String accessToken;
    public volatile String refreshToken;
    /**
     * Doubles after each failure or close, up to 300 s: 2, 4, 8 … 256, then 300. Reset to 2 when a
     * socket opens.
     */
    public int retryDelaySec = 2;
    /**
     * Bumped by each connect; a listener acts on failure or close only when its captured value
     * still matches.
     */
    public int connectionGeneration = 0;
    /**
     * Registered once per instance and left null if registration failed.
     */
    public NetworkAvailableCallback networkCallback;


    @Override
    public void onCreate() {
        NotificationChannels.ensureChannels(this);
        mainHandler = new Handler(Looper.getMainLooper());
        // The ping interval makes OkHttp fail the socket when pongs stop, which feeds the same
        // reconnect path.
        okHttpClient = new OkHttpClient.Builder()
                .pingInterval(4L, TimeUnit.MINUTES)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = getSharedPreferences("push_fallback", Context.MODE_PRIVATE);
        // An Intent with wsUrl wins and is persisted with active=true; any other start, such as a
        // sticky restart with a null Intent, reloads the stored values.
        if (intent != null && intent.getStringExtra("wsUrl") != null) {
            wsUrl = intent.getStringExtra("wsUrl");
            refreshUrl = intent.getStringExtra("refreshUrl");
            accessToken = intent.getStringExtra("accessToken");
            refreshToken = intent.getStringExtra("refreshToken");
            prefs.edit()
                .putString("wsUrl", wsUrl)
                .putString("refreshUrl", refreshUrl)
                .putString("accessToken", accessToken)
                .putString("refreshToken", refreshToken)
                .putBoolean("active", true)
                .apply();
        } else {
            wsUrl = prefs.getString("wsUrl", null);
            refreshUrl = prefs.getString("refreshUrl", null);
            accessToken = prefs.getString("accessToken", null);
            refreshToken = prefs.getString("refreshToken", null);
        }

        // A refresh token is required but an access token is not: connect sends an empty one and
        // relies on a 4401 close to trigger a refresh.
        if (wsUrl == null || refreshToken == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // On Android 14+ run as a remote-messaging foreground service; earlier
        // versions pass 0.
        int fgsType = 0;
        // Android 14 and later require the foreground-service type to be declared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            fgsType = ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING;
        }

        // Persistent "socket alive" notification, labelled in the app's
        // active locale.
        NotificationChannels.ensureChannels(this);
        Context localized = NotificationChannels.localizedContext(this);
        Intent launch = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(
                this, NotificationChannels.resolveVendorChannelId("push_fallback"))
                .setSmallIcon(R.drawable.ic_stat_gravity)
                .setColor(getColor(R.color.notification_accent))
                .setContentTitle(localized.getString(R.string.app_name))
                .setContentText(localized.getString(R.string.notif_push_fallback_text))
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .build();
        // Uses its own notification id, 40532, apart from the location service's 40531.
        ServiceCompat.startForeground(this, 40532, notification, fgsType);

        // Watch the default network once per service instance.
        if (networkCallback == null) {
            ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            networkCallback = new NetworkAvailableCallback(this);
            // A registration failure is swallowed and leaves networkCallback null, so onDestroy
            // skips unregistering.
            try { cm.registerDefaultNetworkCallback(networkCallback); }
            catch (Exception ignored) { networkCallback = null; }
        }

        // Drops any pending reconnect from an earlier socket before connecting, so a second start
        // command does not end with two queued connects.
        mainHandler.removeCallbacksAndMessages(null);
        connect();

        // Sticky restarts arrive with a null Intent and use the stored config.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Set before cancel, since cancel triggers onFailure on another thread and
        // scheduleReconnect must then refuse.
        stopped = true;
        mainHandler.removeCallbacksAndMessages(null);
        if (webSocket != null) {
            webSocket.cancel();
        }
        if (networkCallback != null) {
            try {
                ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                    .unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) { }
        }
        stopForeground(true);
    }

    // ── WebSocket ───────────────────────────────────────────────────────

    public final void connect() {
        // Also reached from delayed reconnects, which may run after onDestroy.
        if (stopped || wsUrl == null) return;

        // Capture generation: onFailure/onClosed fire asynchronously after
        // cancel(), so a stale callback from the old WebSocket must not
        // schedule another reconnect.
        final int generation = ++connectionGeneration;
        // The old socket's callbacks then see a newer generation and do nothing.
        if (webSocket != null) {
            webSocket.cancel();
        }

        // An existing query string gets "&token=…" appended. Otherwise "?token=…" is added. With
        // no access token yet the token is empty; its rejection (4401) refreshes the tokens.
        String separator = wsUrl.contains("?") ? "&" : "?";
        // A wsUrl ending "/ws?v=1" with token T becomes "/ws?v=1&token=T"; "/ws" becomes
        // "/ws?token=T".
        String url = wsUrl + separator + "token=" + (accessToken != null ? accessToken : "");
        Request request = new Request.Builder().url(url).build();

        webSocket = okHttpClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                // Only a successful open resets the back-off; a socket that closes before opening
                // keeps growing the delay.
                retryDelaySec = 2;
                Log.i("PushFallback", "push socket open");
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                try {
                    JSONObject json = new JSONObject(text);
                    String type = json.optString("type");
                    // Listener callbacks run on OkHttp's thread, so handlePushPayload does too;
                    // malformed JSON is logged and dropped without closing the socket.
                    if ("ping".equals(type)) return;
                    handlePushPayload(PushFallbackService.this, json);
                } catch (Exception e) {
                    Log.w("PushFallback", "bad payload: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response r) {
                // After cancel the old socket still reports onFailure; without this check it would
                // schedule an extra connect.
                if (generation != connectionGeneration) return;
                // The current delay is used and the doubled one saved, so consecutive failures
                // wait 2 s, 4 s, 8 s, and so on.
                int delay = retryDelaySec;
                retryDelaySec = Math.min(retryDelaySec * 2, 300);
                scheduleReconnect(PushFallbackService.this, delay);
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                // Answering the server's close lets OkHttp report it to onClosed.
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                if (generation != connectionGeneration) return;
                if (code == 4401) {
                    // Token rejected: refresh it on a worker thread, then retry with back-off.
                    new Thread(() -> {
                        refreshTokens();
                        int delay = retryDelaySec;
                        retryDelaySec = Math.min(retryDelaySec * 2, 300);
                        scheduleReconnect(PushFallbackService.this, delay);
                    }).start();
                } else {
                    int delay = retryDelaySec;
                    retryDelaySec = Math.min(retryDelaySec * 2, 300);
                    scheduleReconnect(PushFallbackService.this, delay);
                }
            }
        });
    }

    /**
     * POSTs {"refresh_token"} to refreshUrl and keeps the access token (and the rotated refresh
     * token, if sent) of a 200 reply, in the fields and in prefs push_fallback.
     */
    public final void refreshTokens() {
        // Without a refresh URL nothing changes, and the reconnect retries with the old token.
        if (refreshUrl == null) return;
        try {
            RequestBody body = RequestBody.create(
                    new JSONObject().put("refresh_token", refreshToken).toString(),
                    MediaType.get("application/json"));
            Request request = new Request.Builder().url(refreshUrl).post(body).build();
            try (Response response = okHttpClient.newCall(request).execute()) {
                // A non-200 reply returns before the preferences write, leaving fields and stored
                // tokens untouched.
                if (response.code() != 200) {
                    Log.w("PushFallback", "token refresh HTTP " + response.code());
                    return;
                }
                JSONObject tokens = new JSONObject(response.body().string());
                accessToken = tokens.getString("access_token");
                // optString falls back to the current refresh token when the reply has none.
                refreshToken = tokens.optString("refresh_token", refreshToken);
            }
            // Persisted so that a sticky restart reading the preferences uses the fresh tokens.
            getSharedPreferences("push_fallback", Context.MODE_PRIVATE).edit()
                .putString("accessToken", accessToken)
                .putString("refreshToken", refreshToken)
                .apply();
        } catch (Exception e) {
            Log.w("PushFallback", "token refresh failed: " + e);
        }
    }

    /**
     * Static and taking the service explicitly so listener and worker threads can call it; a delay
     * of 300 becomes 300000 ms on the main handler.
     */
    public static void scheduleReconnect(PushFallbackService self, int delaySec) {
        if (self.stopped) return;
        self.mainHandler.postDelayed(() -> self.connect(), delaySec * 1000L);
    }

    /**
     * Handle an inbound push payload.
     */
    public static void handlePushPayload(PushFallbackService ctx, JSONObject json) {
        // A payload without kind is treated as a chat message, and one without url opens
        // "/notifications".
        String kind = json.optString("kind", "chat_message");
        String url = json.optString("url", "/notifications");

        if ("read_sync".equals(kind)) {
            // Read elsewhere — cancel the conversation's notification.
            String convId = json.optString("conversation_id", null);
            // The notification id is the conversation id's hashCode; a missing or empty
            // conversation_id cancels nothing.
            if (convId != null && !convId.isEmpty()) {
                NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(convId.hashCode());
            }
            return;
        }

        // Incoming call: ring only if the offer's "ts" (seconds) is under 60s
        // old. The payload is stamped with its arrival time and persisted
        // before ringing.
        if ("call_incoming".equals(kind)) {
            // ts is in seconds; a missing ts yields 0 and the call is dropped, while ts 1000
            // becomes 1000000 ms.
            long tsMs = json.optLong("ts", 0L) * 1000L;
            if (tsMs > 0 && System.currentTimeMillis() - tsMs < CallNotifier.RING_TIMEOUT_MS) {
                // The arrival time is stored as a string of milliseconds; if put fails, the call
                // is still saved and rings.
                try { json.put("received_at", String.valueOf(System.currentTimeMillis())); }
                catch (Exception ignored) { }
                // Saved before ringing, so the payload can be found again by its call.
                PendingCallStore.savePending(ctx, json);
                CallNotifier.showIncomingRing(ctx,
                    json.optString("title", "Incoming call"),
                    json.optString("body", ""),
                    url,
                    json.optString("actor_name", null),
                    json.optString("call_id", null),
                    json.optString("decline", null),
                    json.optString("decline_url", null),
                    json.optString("ring", null),
                    json.optString("ring_url", null));
            } else {
                Log.w("PushFallback", "stale call_incoming dropped (ts=" + json.optString("ts","") + ")");
            }
            return;
        }

        // Call cancelled — dismiss the ringing UI. A cancel with origin
        // "answer" for the call this device has already taken is ignored.
        if ("call_cancel".equals(kind)) {
            // Only a cancel from origin "answer" whose call_id equals the engine's pendingCallId
            // is ignored; every other cancel, even one with a null call_id, dismisses the ring.
            if ("answer".equals(json.optString("origin", null))) {
                CallEngine engine = CallEngine.getInstance();
                String cancelCallId = json.optString("call_id", null);
                String joinedCallId = engine.pendingCallId;
                if (joinedCallId != null && cancelCallId != null
                        && joinedCallId.equals(cancelCallId)) {
                    return;
                }
            }
            CallNotifier.cancelRing(ctx, json.optString("call_id", null));
            // Drop the persisted payload too.
            PendingCallStore.clearPending(ctx, json.optString("call_id", null));
            return;
        }

        // Every other kind, unknown ones included, becomes a regular notification followed by a
        // ring acknowledgement.
        PushNotifier.showNotification(ctx, json);
        PushNotifier.sendRingAck(json);
    }

}

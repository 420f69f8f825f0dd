/*
 * Runs a foreground location service that reads its upload endpoints, tokens, minimum interval and
 * optional deadline from each start Intent, and registers for GPS and network updates once per
 * service instance. Each accepted fix goes through onLocationChanged, which throttles it, emits it
 * to the plugin and queues a LocationUploadTask on a single-thread executor. The static helpers
 * write and read JSON over HttpURLConnection, postJson adds the current access token, and
 * refreshTokens swaps the refresh token for new tokens in the shared volatile fields. The stop
 * timer, onDestroy and the location callbacks all run on the main looper.
 */
package dev.peldenex.gravity;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Foreground location service.
 *
 * Subscribes to GPS (and, when enabled, network) location updates, emits each
 * fix to the WebView and uploads it on a background executor, while showing
 * an ongoing status notification.
 *
 * Service stops on:
 *   • the "expiresAtMs" deadline from the start Intent
 *   • a missing location permission
 *   • a rejected location-updates request
 */
public class PresenceLocationService extends Service implements LocationListener {

    public static final int DEFAULT_FLAGS = 0;

    /**
     * Differs from the 40532 id that PushFallbackService posts under, so each service keeps its
     * own ongoing notification.
     */
    private static final int NOTIFICATION_ID = 40531;
    private static final long MIN_INTERVAL_MS = 3000L;

    public LocationManager locationManager;
    public ExecutorService executor;
    public Handler mainHandler;
    /**
     * Volatile so that a token written on one thread, such as by refreshTokens, is seen by readers
     * on other threads without locking.
     */
    public volatile String accessToken;
    public volatile String refreshToken;
    public String postUrl;
    public String refreshUrl;
    /**
     * Replaced by every start command, but the provider requests keep the interval they were
     * registered with; only the throttle in onLocationChanged picks up a new value.
     */
    public long minIntervalMs = MIN_INTERVAL_MS;
    /**
     * Time of the last accepted fix; starting at 0 makes the first fix always pass the throttle.
     */
    public long lastUpdateMs = 0L;
    /**
     * Fired by the expiresAtMs deadline on the main handler; stopping the service also leads to
     * onDestroy.
     */
    public final Runnable stopRunnable = () -> {
        stopSelf();
        PresenceLocationPlugin.emitStopped();
    };

    /**
     * Guards against registering the listener twice when the service gets more than one start
     * command.
     */
    public boolean locationRequested = false;


    @Override
    public void onCreate() {
        // One worker thread, so uploads run one at a time in the order the fixes arrived.
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null Intent carries no config; NOT_STICKY keeps the system from restarting the service
        // without one.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }

        // getStringExtra returns null for a missing extra, so every start command replaces all of
        // these values, absent ones with null.
        postUrl = intent.getStringExtra("postUrl");
        refreshUrl = intent.getStringExtra("refreshUrl");
        accessToken = intent.getStringExtra("accessToken");
        refreshToken = intent.getStringExtra("refreshToken");
        minIntervalMs = intent.getLongExtra("minIntervalMs", MIN_INTERVAL_MS);
        String title = intent.getStringExtra("title");
        String text  = intent.getStringExtra("text");

        NotificationChannels.ensureChannels(this);
        Intent launch = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required on Android 12 and later; the tap opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Without a caller-supplied title, the default label follows the
        // app's active locale.
        Notification notification = new NotificationCompat.Builder(
                this, NotificationChannels.resolveVendorChannelId("presence_location"))
                .setSmallIcon(R.drawable.ic_stat_gravity)
                .setColor(getColor(R.color.notification_accent))
                .setContentTitle(title != null ? title
                        : NotificationChannels.localizedContext(this).getString(R.string.notif_location_title))
                .setContentText(text != null ? text : "")
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .build();

        int fgsType = 0;
        // The location foreground-service type exists only from Android 10, so earlier versions
        // pass 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fgsType = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
        }
        // Called before the permission check, so the service enters the foreground even on a start
        // that ends in stopSelf.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, fgsType);

        // Any earlier deadline is cancelled first, so only the latest Intent's deadline counts and
        // a start without expiresAtMs clears it.
        mainHandler.removeCallbacks(stopRunnable);
        long expiresAtMs = intent.getLongExtra("expiresAtMs", 0L);
        if (expiresAtMs > 0) {
            // A deadline already in the past clamps to 0 and stops the service at once; one 60000
            // ms ahead stops it after a minute.
            long delay = Math.max(0L, expiresAtMs - System.currentTimeMillis());
            mainHandler.postDelayed(stopRunnable, delay);
        }

        if (!locationRequested) {
            // Only fine location is checked, because the GPS request below needs it.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w("PresenceLocation", "location permission missing; stopping");
                stopSelf();
            } else {
                try {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, minIntervalMs, 0f, this,
                            Looper.getMainLooper());
                    // The network provider is registered only when it is enabled at start time;
                    // GPS is always requested.
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER, minIntervalMs, 0f, this,
                                Looper.getMainLooper());
                    }
                    locationRequested = true;
                } catch (SecurityException e) {
                    Log.w("PresenceLocation", "requestLocationUpdates rejected", e);
                    stopSelf();
                }
            }
        }
        // If the process is killed, the system restarts the service with this last Intent,
        // restoring tokens, URLs and the deadline.
        return START_REDELIVER_INTENT;
    }

    @Nullable
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacks(stopRunnable);
        if (locationRequested) {
            // removeUpdates is called only when a request was made, covering both providers at
            // once.
            locationManager.removeUpdates(this);
        }
        // shutdown lets queued uploads finish but accepts no new ones.
        executor.shutdown();
        stopForeground(true);
        PresenceLocationPlugin.emitStopped();
    }

    // ---- Upload loop -------------------------------------------------------
    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Runs on the main looper given at registration, so lastUpdateMs has one writer.
        long now = System.currentTimeMillis();
        // Rate limit on top of the provider one; network fixes are throttled
        // to three times the interval.
        if (("network".equals(location.getProvider())
                && (now - lastUpdateMs) < (minIntervalMs * 3))
                || (now - lastUpdateMs) < minIntervalMs) return;
        // With minIntervalMs 3000, a GPS fix 4000 ms after the last accepted fix passes, while a
        // network fix needs 9000 ms.
        lastUpdateMs = now;

        double lat = location.getLatitude();
        double lon = location.getLongitude();
        // Boxed to null when the fix has no accuracy or bearing, so consumers can tell "absent"
        // from 0.
        Float acc = location.hasAccuracy() ? location.getAccuracy() : null;
        Float bearing = location.hasBearing() ? location.getBearing() : null;

        // Emit to the WebView, then upload off the main thread.
        PresenceLocationPlugin.emitLocation(lat, lon, acc, bearing);

        // The upload task gets the service itself, so it can use postJson and the token fields.
        executor.execute(new LocationUploadTask(this, lat, lon, acc, bearing));
    }

    /**
     * No-op overrides; provider state changes neither stop nor re-register anything.
     */
    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    @Override public void onProviderEnabled(String provider) { }
    @Override public void onProviderDisabled(String provider) { }

    // ---- HTTP helpers ------------------------------------------------------

    /** Reads the whole response body as UTF-8, joining lines without separators. */
    public static String readResponseBody(HttpURLConnection connection) throws IOException {
        // getInputStream throws for error statuses, so callers read the body only after checking
        // for a 2xx code.
        try (InputStream in = connection.getInputStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so a multi-line body comes back as one line;
                // this is harmless for JSON.
                body.append(line);
            }
            return body.toString();
        }
    }

    /** Writes {@code body} as a JSON POST, with a bearer token when one is given. */
    public static void writeJsonPost(HttpURLConnection connection, JSONObject body, String bearerToken)
            throws IOException {
        // Every header and option must be set before getOutputStream, which starts the request.
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // With a null token, no Authorization header is sent at all.
        if (bearerToken != null) {
            connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(bytes);
        }
    }

    /**
     * POSTs {@code body} to {@code url} and returns the HTTP status. Uses the
     * current access token when {@code bearerToken} is null.
     */
    public final int postJson(String url, String bearerToken, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A null bearerToken falls back to accessToken; if both are null the request goes out
            // unauthenticated.
            writeJsonPost(connection, body, bearerToken == null ? accessToken : bearerToken);
            return connection.getResponseCode();
        } finally {
            // disconnect runs on success and on exception alike, so no connection is left open.
            connection.disconnect();
        }
    }

    /**
     * Exchanges the refresh token for a new access token (and a rotated
     * refresh token, if the server sends one) and reports them to the plugin.
     * Returns false on any failure.
     */
    public final boolean refreshTokens() {
        try {
            // Without a refresh token nothing is sent and the stored tokens stay as they are.
            if (refreshToken == null) {
                return false;
            }
            JSONObject body = new JSONObject().put("refresh_token", refreshToken);
            HttpURLConnection connection = (HttpURLConnection) new URL(refreshUrl).openConnection();
            try {
                // The refresh request carries no Authorization header; the refresh token goes in
                // the body.
                writeJsonPost(connection, body, null);
                if (connection.getResponseCode() != 200) {
                    return false;
                }
                JSONObject tokens = new JSONObject(readResponseBody(connection));
                // getString throws if access_token is missing, so the refresh token is then left
                // unrotated and the method returns false.
                accessToken = tokens.getString("access_token");
                // A reply without refresh_token keeps the current one.
                if (tokens.has("refresh_token")) {
                    refreshToken = tokens.getString("refresh_token");
                }
                PresenceLocationPlugin.emitTokens(accessToken, refreshToken);
            } finally {
                connection.disconnect();
            }
            return true;
        } catch (Exception e) {
            Log.w("PresenceLocation", "token refresh failed: " + e.getMessage());
            return false;
        }
    }
}

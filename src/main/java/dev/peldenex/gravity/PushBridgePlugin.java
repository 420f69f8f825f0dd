package dev.peldenex.gravity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

@CapacitorPlugin(name = "PushBridge")
public class PushBridgePlugin extends Plugin {

    /**
     * Set in load(). Static and volatile because deliverLaunchUrl is reached without a plugin
     * reference.
     */
    private static volatile PushBridgePlugin instance;
    /**
     * Read and cleared by getLaunchUrl.
     */
    static volatile String pendingLaunchUrl = null;

    /**
     * Delivers a push-tap URL to the WebView as a "launchUrl" event. Returns
     * true if a loaded plugin with a listener was reachable and notified.
     */
    public static boolean deliverLaunchUrl(String url) {
        PushBridgePlugin plugin = instance;
        // With no loaded plugin or no JS listener, the URL is not delivered and the caller gets
        // false.
        if (plugin != null && plugin.hasListeners("launchUrl")) {
            JSObject data = new JSObject();
            data.put("url", url);
            plugin.notifyListeners("launchUrl", data);
            return true;
        }
        return false;
    }

    /**
     * Returns the pending launch URL (or null) and clears it, so it is
     * consumed only once.
     */
    @PluginMethod
    public void getLaunchUrl(PluginCall call) {
        JSObject result = new JSObject();
        result.put("url", pendingLaunchUrl);
        pendingLaunchUrl = null;
        call.resolve(result);
    }


    @Override
    public void load() {
        instance = this;
    }

    /**
     * Reports whether Google Play services are available on this device and
     * whether the build carries a google_app_id resource.
     *
     * Resolves with `{ available: bool, firebase: bool }`.
     */
    @PluginMethod
    public void isPlayServicesAvailable(PluginCall call) {
        boolean available;
        try {
            int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                    getContext(), GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
            // Any code but SUCCESS, including one that asks for an
            // update, counts as unavailable.
            available = code == ConnectionResult.SUCCESS;
        } catch (Throwable t) {
            available = false;
        }
        // google_app_id is generated from google-services.json; look it up
        // by name among the `string` resources.
        boolean firebase = false;
        try {
            int id = getContext().getResources().getIdentifier(
                "google_app_id", "string", getContext().getPackageName()
            );
            // getIdentifier returns 0 when no such resource exists.
            firebase = id != 0;
        } catch (Throwable t) {
            firebase = false;
        }
        JSObject result = new JSObject();
        result.put("available", available);
        result.put("firebase", firebase);
        call.resolve(result);
    }

    /**
     * Starts the WebSocket fallback service with the given endpoints and tokens.
     */
    @PluginMethod
    public void startFallback(PluginCall call) {
        Intent svcIntent = new Intent(getContext(), PushFallbackService.class);
        svcIntent.putExtra("wsUrl", call.getString("wsUrl"));
        svcIntent.putExtra("refreshUrl", call.getString("refreshUrl"));
        svcIntent.putExtra("accessToken", call.getString("accessToken"));
        svcIntent.putExtra("refreshToken", call.getString("refreshToken"));
        ContextCompat.startForegroundService(getContext(), svcIntent);
        call.resolve();
    }

    @PluginMethod
    public void stopFallback(PluginCall call) {
        // Mark the persisted fallback config inactive, then stop the service.
        SharedPreferences prefs = getContext()
            .getSharedPreferences("push_fallback", Context.MODE_PRIVATE);
        // Only the flag changes. The stored URLs and tokens stay in the prefs.
        prefs.edit().putBoolean("active", false).apply();
        getContext().stopService(new Intent(getContext(), PushFallbackService.class));
        call.resolve();
    }

    /**
     * Persist the user's UI-locale choice ("en" or "zh"; anything else falls
     * back to the system language) so notifications use it.
     */
    @PluginMethod
    public void setLang(PluginCall call) {
        Context ctx = getContext();
        String lang = call.getString("lang", "system");
        NotificationChannels.ChannelSpec[] specs = NotificationChannels.CHANNEL_SPECS;
        // Persist lang AND reset the channel applied-config-key so the
        // next ensureChannels() call re-applies labels.
        SharedPreferences prefs = ctx.getApplicationContext()
            .getSharedPreferences("gravity_locale", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        // Only "en" and "zh" are stored. Any other value, including the default "system", removes
        // the key.
        if ("en".equals(lang) || "zh".equals(lang)) {
            ed.putString("lang", lang);
        } else {
            ed.remove("lang");
        }
        ed.apply();
        // apply() updates the in-memory prefs at once, so ensureChannels below already sees the
        // new language.
        NotificationChannels.appliedConfigKey = null;

        NotificationChannels.ensureChannels(getContext());


        call.resolve();
    }

    /**
     * Show a notification for a push message received by JS. Notifications
     * with the same tag share an id, so a newer one replaces the older.
     */
    @PluginMethod
    public void showNotification(PluginCall call) {
        Context ctx = getContext();
        NotificationChannels.ensureChannels(ctx);

        String kind = call.getString("kind", "chat_message");
        String url  = call.getString("url", "/notifications");
        String tag  = call.getString("tag", "");
        // Notifications with the same tag get the same id. Without a tag, elapsedRealtime is
        // masked to a non-negative int, so two calls in the same millisecond share an id.
        int notifId = (tag != null && !tag.isEmpty())
            ? tag.hashCode()
            : (int)(SystemClock.elapsedRealtime() & 0x7FFFFFFFL);

        Intent launchIntent = new Intent(ctx, MainActivity.class);
        launchIntent.setAction(Intent.ACTION_VIEW);
        launchIntent.putExtra("pushUrl", url);
        // SINGLE_TOP delivers to a running top MainActivity through onNewIntent instead of
        // stacking a new one.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // notifId as request code gives each notification its own PendingIntent. With one shared
        // code, FLAG_UPDATE_CURRENT would rewrite the "pushUrl" of older ones.
        PendingIntent pi = PendingIntent.getActivity(ctx, notifId, launchIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(
                ctx, NotificationChannels.channelForKind(null, kind))
            .setSmallIcon(R.drawable.ic_stat_gravity)
            .setColor(ctx.getColor(R.color.notification_accent))
            .setContentTitle(call.getString("title", "Gravity"))
            .setContentText(call.getString("body", ""))
            .setAutoCancel(true)
            .setContentIntent(pi);

        // Only chat messages get high priority, default sound and vibration, and the message
        // category.
        if ("chat_message".equals(kind)) {
            b.setPriority(NotificationCompat.PRIORITY_HIGH);
            b.setDefaults(NotificationCompat.DEFAULT_ALL);
            b.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        }

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The call resolves even when notify is rejected.
        try { nm.notify(notifId, b.build()); } catch (SecurityException ignored) {}
        call.resolve();
    }

}

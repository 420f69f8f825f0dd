package dev.peldenex.gravity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import compat.ServiceStarter;

/**
 * Capacitor surface: JS starts/updates/stops PresenceLocationService.
 * start/update carry { postUrl, refreshUrl, accessToken, refreshToken, expiresAtMs,
 * minIntervalMs, title, text } as service extras. Without location permission, start asks
 * for it (plus POST_NOTIFICATIONS on Android 13+) before starting the service.
 * The static emit* methods forward service events to the active plugin's listeners.
 */
@CapacitorPlugin(
    name = "PresenceLocation",
    permissions = {
        @Permission(strings = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" }, alias = "location"),
        @Permission(strings = { "android.permission.POST_NOTIFICATIONS" }, alias = "notifications")
    }
)
public class PresenceLocationPlugin extends Plugin {

    // volatile so the assignments in load and handleOnDestroy are seen by emit* callers on other
    // threads.
    private static volatile PresenceLocationPlugin active;

    public static void emitLocation(double lat, double lon, Float accuracy, Float heading) {
        // Read once into a local, so a concurrent handleOnDestroy cannot null it between the check
        // and the use.
        PresenceLocationPlugin plugin = active;
        // With no active plugin the event is dropped, not buffered.
        if (plugin == null) return;
        JSObject data = new JSObject();
        data.put("lat", lat);
        data.put("lon", lon);
        // Optional fields are left out rather than sent as null.
        if (accuracy != null) data.put("accuracy", (double) accuracy);
        if (heading != null) data.put("heading", (double) heading);
        plugin.notifyListeners("location", data);
    }

    public static void emitStopped() {
        PresenceLocationPlugin plugin = active;
        if (plugin == null) return;
        plugin.notifyListeners("stopped", new JSObject());
    }

    /** Token rotation: emits the access token, and the refresh token only when present. */
    public static void emitTokens(String access, String refresh) {
        PresenceLocationPlugin plugin = active;
        if (plugin == null) return;
        JSObject data = new JSObject();
        data.put("access_token", access);
        if (refresh != null) data.put("refresh_token", refresh);
        plugin.notifyListeners("tokens", data);
    }

    @Override
    public void load() { active = this; }

    // Cleared only if still this instance, so a newer instance's load is not undone.
    @Override
    public void handleOnDestroy() { if (active == this) active = null; }

    @PluginMethod
    public void start(PluginCall call) {
        if (getPermissionState("location") != PermissionState.GRANTED) {
            // Notifications are requested as well on Android 13+. The callback checks only
            // location, so a denied notification permission does not block start.
            requestPermissionForAliases(requestAliases(), call, "startPermsCallback");
            return;
        }
        startService(call);
    }

    /** Opens the system battery-optimization exemption dialog unless the app is already
     *  exempt; resolves with { ignoring, requested }. */
    @PluginMethod
    public void requestIgnoreBatteryOptimizations(PluginCall call) {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        boolean exempt = pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
        JSObject out = new JSObject();
        out.put("ignoring", exempt);
        out.put("requested", false);
        if (!exempt) {
            try {
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getContext().getPackageName()));
                // If getActivity() is null or the launch throws, the catch leaves requested at
                // false.
                getActivity().startActivity(i);
                out.put("requested", true);
            } catch (Exception ignored) {} // launch failure — non-fatal
        }
        call.resolve(out);
    }

    @PermissionCallback
    private void startPermsCallback(PluginCall call) {
        if (getPermissionState("location") != PermissionState.GRANTED) {
            call.reject("Location permission denied");
            return;
        }
        startService(call);
    }

    @PluginMethod
    public void update(PluginCall call) {
        // Unlike start, update never prompts. It only rejects.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            call.reject("Location permission denied");
            return;
        }
        // Starting a service that is already running hands the new extras to its onStartCommand.
        startService(call);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Stopping a service that is not running has no effect, and the call still resolves.
        getContext().stopService(new Intent(getContext(), PresenceLocationService.class));
        call.resolve();
    }

    private Intent serviceIntent(PluginCall call) {
        Intent i = new Intent(getContext(), PresenceLocationService.class);
        i.putExtra("postUrl", call.getString("postUrl"));
        i.putExtra("refreshUrl", call.getString("refreshUrl"));
        i.putExtra("accessToken", call.getString("accessToken"));
        i.putExtra("refreshToken", call.getString("refreshToken"));
        // Fractions are truncated. Example: 1500.9 becomes 1500. Defaults are 0 for expiresAtMs
        // and 3000 ms for minIntervalMs. An epoch-ms number parses to a Long, which getDouble
        // would ignore, so expiresAtMs is read as the JSON's long.
        i.putExtra("expiresAtMs", call.getData().optLong("expiresAtMs", 0L));
        i.putExtra("minIntervalMs", call.getDouble("minIntervalMs", 3000.0).longValue());
        i.putExtra("title", call.getString("title"));
        i.putExtra("text", call.getString("text"));
        return i;
    }

    private void startService(PluginCall call) {
        Intent i = serviceIntent(call);
        ServiceStarter.start(getContext(), i);
        // Resolves once the start is requested, not once the service is running.
        call.resolve();
    }

    /** Aliases to request: location, plus notifications on Android 13+. */
    private String[] requestAliases() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[] { "location", "notifications" };
        }
        return new String[] { "location" };
    }
}

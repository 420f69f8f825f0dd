package dev.peldenex.gravity;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * `DeviceFacts` Capacitor plugin. `get` collects the device facts on demand;
 * `remember` stores the device id and user id the web layer reports.
 */
@CapacitorPlugin(name = "DeviceFacts")
public class DeviceFactsPlugin extends Plugin {

    @PluginMethod
    public void get(PluginCall call) {
        JSObject result;
        // Throwable is caught so that any failure while collecting still resolves, with at least
        // os set to android.
        try {
            result = JSObject.fromJSONObject(DeviceFacts.collectDeviceFacts(getContext()));
        } catch (Throwable ignored) {
            // Degrade to a minimal JSON object.
            result = new JSObject();
            result.put("os", "android");
        }
        call.resolve(result);
    }

    @PluginMethod
    public void remember(PluginCall call) {
        try {
            SharedPreferences.Editor editor = getContext()
                .getSharedPreferences("gravity_device_facts", Context.MODE_PRIVATE).edit();
            String deviceUserId = call.getString("device_id");
            // A blank or missing device_id leaves the stored value untouched, unlike user_id.
            if (deviceUserId != null && !deviceUserId.trim().isEmpty()) {
                // Both ids go through DeviceFacts.truncate with 64 before storing.
                editor.putString("device_id", DeviceFacts.truncate(64, deviceUserId));
            }
            // A present but blank `user_id` clears the stored one.
            if (call.getData().has("user_id")) {
                String id = call.getString("user_id");
                if (id != null && !id.isEmpty()) {
                    editor.putString("user_id", DeviceFacts.truncate(64, id));
                } else {
                    editor.remove("user_id");
                }
            }
            // apply writes asynchronously. The call resolves without waiting, and failures are
            // ignored, so remember always resolves.
            editor.apply();
        } catch (Throwable ignored) {
            // Persisting the ids is best-effort.
        }
        call.resolve();
    }

}

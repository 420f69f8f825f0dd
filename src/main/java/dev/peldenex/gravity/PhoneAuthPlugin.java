/*
 * Reports one-tap phone login as unavailable. isAvailable resolves { available: false }, prefetch
 * and quit resolve with no data, and getLoginToken rejects on every call.
 */
package dev.peldenex.gravity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * One-tap phone-number login bridge, shipped without an SDK in this build:
 *   - `prefetch()` / `quit()`  → resolve
 *   - `isAvailable()`          → { available:false }
 *   - `getLoginToken()`        → reject
 */
@CapacitorPlugin(
    name = "PhoneAuth"
)
public class PhoneAuthPlugin extends Plugin {

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject out = new JSObject();
        out.put("available", false);
        call.resolve(out);
    }

    @PluginMethod
    public void prefetch(PluginCall call) { call.resolve(); }

    @PluginMethod
    public void getLoginToken(PluginCall call) {
        // The rejection carries only a message and no error code.
        call.reject("one-tap SDK is not bundled in this build");
    }

    @PluginMethod
    public void quit(PluginCall call) { call.resolve(); }
}

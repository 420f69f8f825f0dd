/*
 * Bridges the engine's JSON result callback to a Capacitor plugin call, keeping the call from
 * construction until the engine reports back.
 */
package androidx.credentials.playservices;

import com.getcapacitor.PluginCall;

import dev.peldenex.gravity.NativeCallPlugin;
import dev.peldenex.gravity.call.CallEngine;

import org.json.JSONObject;

/** Settles NativeCall.startPreview with the preview state the engine reports. */
public final class PreviewResultListener implements CallEngine.JsonResultListener {
    public final PluginCall a;

    public PreviewResultListener(PluginCall a) {
        this.a = a;
    }

    @Override
    public final void onResult(JSONObject result) {
        // The result object is passed on exactly as received.
        NativeCallPlugin.resolveCall(a, result);
    }
}

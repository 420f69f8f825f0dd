package androidx.credentials.playservices;

import com.getcapacitor.PluginCall;

import dev.peldenex.gravity.NativeCallPlugin;
import dev.peldenex.gravity.call.CallEngine;

import org.json.JSONObject;

/** Settles NativeCall.startPreview with the preview state the engine reports. */
public final class q_2 implements CallEngine.JsonResultListener {
    public final PluginCall a;

    public q_2(PluginCall a) {
        this.a = a;
    }

    @Override
    public final void onResult(JSONObject result) {
        NativeCallPlugin.resolveCall(a, result);
    }
}

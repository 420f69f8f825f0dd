package dev.peldenex.gravity;

import com.getcapacitor.PluginCall;

/** Wraps the PluginCall of a granted screen-capture consent for the call engine. */
public final class CallHolder {
    /**
     * Whoever receives the holder settles this call. screenConsent never does.
     */
    public final PluginCall call;

    public CallHolder(PluginCall call) {
        this.call = call;
    }
}

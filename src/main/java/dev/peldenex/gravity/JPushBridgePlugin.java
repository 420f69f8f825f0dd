package dev.peldenex.gravity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.SystemClock;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Initializes JPush and resolves the registration id. The app key is read from
 * the JPUSH_APPKEY manifest meta-data.
 */
@CapacitorPlugin(name = "JPushBridge")
public class JPushBridgePlugin extends Plugin {

    /**
     * Static, so init runs once per process across plugin instances. Volatile so the background
     * thread sees the change.
     */
    private static volatile boolean initialized = false;

    // How long to wait for the JPush RID after init; on timeout rid:"" is resolved.
    private static final long REGISTER_TIMEOUT_MS = 15000L;

    private static String appKey(Context ctx) {
        try {
            BaseBundle md = ctx.getPackageManager()
                .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String key = md != null ? md.getString("JPUSH_APPKEY") : null;
            // A missing bundle, missing key or any lookup failure yields "".
            return key != null ? key.trim() : "";
        } catch (Throwable t) { return ""; }
    }

    /** Block until the RID is available (or the timeout elapses), then resolve it. */
    static void waitForRegistrationId(Context ctx, PluginCall call) {
        // Polls every 500 ms, so at most about 30 attempts in 15 s. It runs on its own thread
        // because it sleeps.
        long deadline = SystemClock.elapsedRealtime() + REGISTER_TIMEOUT_MS;
        String rid = "";
        while (SystemClock.elapsedRealtime() < deadline) {
            try { rid = JPushInterface.getRegistrationID(ctx); } catch (Throwable t) { rid = ""; }
            if (rid != null && !rid.isEmpty()) break;
            SystemClock.sleep(500);
        }
        JSObject ret = new JSObject();
        ret.put("rid", rid != null ? rid : "");
        call.resolve(ret);
    }

    @PluginMethod
    public void register(PluginCall call) {
        Context ctx = getContext().getApplicationContext();

        // No appKey configured -> skip everything instead of throwing and resolve rid "".
        if (appKey(ctx).isEmpty()) {
            JSObject ret = new JSObject(); ret.put("rid", ""); call.resolve(ret); return;
        }

        try {
            if (!initialized) {
                // Set before init, and only on the first register in the process.
                try { JCollectionAuth.setAuth(ctx, true); } catch (Throwable ignore) {}
                JPushInterface.setDebugMode(Boolean.TRUE.equals(call.getBoolean("debug", false)));
                JPushInterface.init(ctx);
                initialized = true;
            }
            // Re-enables delivery turned off by stop().
            if (JPushInterface.isPushStopped(ctx)) {
                JPushInterface.resumePush(ctx);
            }
        } catch (Throwable t) {
            // Init failures resolve rid "" rather than rejecting.
            JSObject ret = new JSObject(); ret.put("rid", ""); call.resolve(ret); return;
        }

        // Wait for the registration id off the main thread.
        new Thread(() -> waitForRegistrationId(ctx, call), "jpush-register").start();
    }

    /** Stops JPush delivery. */
    @PluginMethod
    public void stop(PluginCall call) {
        try { JPushInterface.stopPush(getContext().getApplicationContext()); } catch (Throwable ignore) {}
        call.resolve();
    }
}

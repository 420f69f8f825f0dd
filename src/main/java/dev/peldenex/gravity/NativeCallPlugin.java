package dev.peldenex.gravity;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.NetworkChangeOrCameraRunnable;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import dev.peldenex.gravity.call.CallEngine;
import tasks.CallStopAction;
import compat.ServiceStarter;

import app.call.CallStateTask;
import app.call.CallStepTask;
import app.call.JoinCallRunnable;
import app.call.PreviewStartTask;
import app.call.LocalActionTask;
import app.call.SetCameraTask;
import app.call.SpeakerRouteTask;
import app.call.WebTransparencyTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * NativeCall Capacitor bridge to {@link CallEngine}: forwards commands to the engine's
 * queues and relays engine events to JS listeners.
 */
@CapacitorPlugin(name = "NativeCall")
public class NativeCallPlugin extends Plugin implements CallEngine.EventSink {

    /** Latest payload per snapshot event, held while no listener is attached for it and
     *  delivered once on addListener. */
    private final Map<String, JSObject> latest = new HashMap<>();

    // ---- CallEngine.EventSink -------------------
    /** Snapshot event types: only the latest payload per type matters. */
    private static boolean isSnapshotEvent(String eventName) {
        return "state".equals(eventName) || "speaking".equals(eventName)
                || "preview".equals(eventName);
    }

    @Override
    public void emit(String eventName, JSONObject detail) {
        JSObject data;
        // A payload that fails to convert is replaced by an empty object, so the event is still
        // delivered rather than dropped.
        try {
            data = JSObject.fromJSONObject(detail);
        } catch (Exception e) {
            data = new JSObject();
        }
        // No listener yet for a snapshot type: keep only the latest, addListener delivers it.
        // Everything else is notified with retain=true.
        if (!hasListeners(eventName) && isSnapshotEvent(eventName)) {
            // Overwrites any earlier payload of the same type, so at most one entry per snapshot
            // type is held.
            synchronized (latest) { latest.put(eventName, data); }
            return;
        }
        notifyListeners(eventName, data, true);
    }

    /** After a listener registers, deliver the cached snapshot for that event name. */
    @Override
    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    public void addListener(PluginCall call) {
        // Register first, so the cached payload notified below reaches the new listener.
        super.addListener(call);
        String evt = call.getString("eventName");
        JSObject cached;
        // Removed rather than read, so a cached snapshot is delivered at most once. Later payloads
        // go straight through emit because a listener now exists.
        synchronized (latest) { cached = latest.remove(evt); }
        if (cached != null) notifyListeners(evt, cached, true);
    }

    /** Resolves with the latest state snapshot (or the idle state); never rejects. */
    @PluginMethod
    public void getState(PluginCall call) {
        try {
            CallEngine engine = engine();
            JSONObject st = engine.lastState;
            // If no state has been recorded yet, the engine's idle state is reported.
            if (st == null) st = engine.idleState();
            call.resolve(JSObject.fromJSONObject(st));
        } catch (Exception e) {
            call.resolve(new JSObject());
        }
    }

    @Override
    public void handleOnDestroy() {
        // Detach from the engine so it stops emitting into this bridge.
        CallEngine engine = engine();
        // Clear the reference only if it still points here. A newer bridge that attached in load()
        // must keep its events.
        if (engine.plugin == this) engine.plugin = null;
        super.handleOnDestroy();
    }

    @PluginMethod
    public void join(PluginCall call) {
        String convId = call.getString("convId");
        String callId = call.getString("callId");
        String control = call.getString("control");
        String wsUrl = call.getString("wsUrl");
        // All four are required. Otherwise the call is rejected with code bad_args and nothing is
        // queued.
        if (convId == null || callId == null || control == null || wsUrl == null) {
            call.reject("missing convId/callId/control/wsUrl", "bad_args");
            return;
        }
        CallEngine engine = engine();
        String media = call.getString("media", "audio");
        // A missing or null flag counts as false. media defaults to "audio".
        boolean accept = Boolean.TRUE.equals(call.getBoolean("accept", false));
        String myId = call.getString("myId");
        String device = call.getString("device");
        // The join itself runs on the engine's background queue.
        engine.backgroundQueue.post(new JoinCallRunnable(
                engine, convId, callId, media, control, wsUrl, accept, myId, device));
        // Resolves once the join is queued, not when it finishes, so success says nothing about
        // the join outcome.
        call.resolve(ok());
    }

    // Stores the tile specs, logs the zoomed tiles ("key@zoom,...", "-" when none) when
    // that summary changes, then schedules work on the main queue.
    @PluginMethod
    public void layoutVideo(PluginCall call) {
        JSONArray tiles = call.getArray("tiles");
        // Missing tiles become an empty array. That clears the stored specs, and the summary
        // becomes "-".
        if (tiles == null) tiles = new JSONArray();
        CallEngine engine = engine();
        engine.tileLayout = tiles;
        StringBuilder zoomed = new StringBuilder();
        for (int i = 0; i < tiles.length(); i++) {
            JSONObject tile = tiles.optJSONObject(i);
            if (tile != null && tile.optDouble("zoom", 1.0) > 1.001) {
                if (zoomed.length() > 0) zoomed.append(',');
                zoomed.append(tile.optString("key"));
                // Locale.US keeps '.' as the decimal separator whatever the device locale is.
                zoomed.append('@').append(String.format(Locale.US, "%.2f", tile.optDouble("zoom", 1.0)));
            }
        }
        String summary = zoomed.length() == 0 ? "-" : zoomed.toString();
        // engine.lastZoomSummary holds the last logged summary. Sending the same layout again logs
        // nothing.
        if (!summary.equals(engine.lastZoomSummary)) {
            engine.lastZoomSummary = summary;
            engine.logEvent("tile_zoom " + summary, null);
        }
        engine.main.post(new androidx.credentials.playservices.controllers.CreatePublicKeyCredential.LayoutOrProfileRunnable(engine, 4));
        call.resolve(ok());
    }

    @PluginMethod public void leave(PluginCall call) {
        CallEngine engine = engine();
        // The reason defaults to "local" when JS passes none.
        engine.backgroundQueue.post(new CallStopAction(engine, 1, call.getString("reason", "local")));
        call.resolve(ok());
    }

    /**
     * Attaches the engine to this context, activity and WebView, then flushes the current
     * state and any events the engine buffered before this bridge was attached.
     */
    @Override
    public void load() {
        CallEngine engine = engine();
        Context ctx = getContext();
        engine.attach(ctx);
        AppCompatActivity act = getActivity();
        WebView wv = getBridge().getWebView();
        // Held weakly so the engine does not keep the activity or WebView from being collected.
        // Both activity fields point to the same activity.
        engine.activityRef = new WeakReference<>(act);
        engine.webViewRef = new WeakReference<>(wv);
        engine.webViewOwnerRef = new WeakReference<>(act);
        engine.main.post(new ee.forgr.capacitor.social.login.TileRelayoutRunnable(engine, 3, act));
        JSONObject st = engine.lastState;
        // Drain the engine's buffered events under its lock.
        ArrayList<Object[]> buffered;
        // Copy and clear under the lock, so each buffered event is taken exactly once. Emitting
        // happens after the lock is released.
        synchronized (engine.pendingEvents) {
            buffered = new ArrayList<>(engine.pendingEvents);
            engine.pendingEvents.clear();
        }
        // Set only after the buffer has been drained.
        engine.plugin = this;
        // The current state goes first, then the buffered events in their original order.
        if (st != null) emit("state", st);
        for (Object[] ev : buffered) emit((String) ev[0], (JSONObject) ev[1]);
        // A state that changed meanwhile is emitted as well.
        JSONObject after = engine.lastState;
        // Identity check: a state that was replaced while the buffered events were emitted is sent
        // again, so JS ends on the newest one.
        if (after != null && after != st) emit("state", after);
    }

    @PluginMethod public void setMic(PluginCall call) {
        CallEngine engine = engine();
        // The mic defaults to on. Speaker, camera and web transparency default to off.
        engine.backgroundQueue.post(new CallStateTask(1, engine, Boolean.TRUE.equals(call.getBoolean("on", true))));
        call.resolve(ok());
    }
    @PluginMethod public void setSpeaker(PluginCall call) {
        CallEngine engine = engine();
        engine.backgroundQueue.post(new SpeakerRouteTask(engine, Boolean.TRUE.equals(call.getBoolean("on", false))));
        call.resolve(ok());
    }

    @PluginMethod
    public void setCam(PluginCall call) {
        CallEngine engine = engine();
        engine.backgroundQueue.post(new SetCameraTask(engine, Boolean.TRUE.equals(call.getBoolean("on", false))));
        call.resolve(ok());
    }

    // Passes the call's data (or an empty object) to the engine as quality settings.
    @PluginMethod
    public void setQuality(PluginCall call) {
        CallEngine engine = engine();
        JSONObject data = call.getData();
        if (data == null) {
            // Null call data is passed on as an empty object.
            data = new JSONObject();
        }
        engine.backgroundQueue.post(new androidx.fragment.app.NetworkLostOrQualityRunnable(engine, 5, data));
        call.resolve(ok());
    }

    // Turning screen sharing on needs a live native call and asks for capture consent first.
    @PluginMethod
    public void setScreen(PluginCall call) {
        // Turning sharing off needs no consent and no live call, and always resolves.
        if (!Boolean.TRUE.equals(call.getBoolean("on", false))) {
            CallEngine engine = engine();
            engine.backgroundQueue.post(new LocalActionTask(engine, 0));
            call.resolve(ok());
            return;
        }
        // A non-null pendingCallId is the live-call check.
        if (engine().pendingCallId != null) {
            MediaProjectionManager projectionManager = (MediaProjectionManager) getContext()
                    .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // The capture intent is used only on API 29+. Below that, or without a manager, the
            // call is rejected with media_unavailable.
            if (projectionManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The call stays open here and is settled in screenConsent.
                startActivityForResult(call, projectionManager.createScreenCaptureIntent(), "screenConsent");
                return;
            }
            call.reject("screen capture unavailable", "media_unavailable");
            return;
        }
        call.reject("no live native call", "no_session");
    }

    /** Capture consent result: when granted, hands the call to the engine and starts
     *  ScreenCastService with the projection data; otherwise rejects with "cancelled". */
    @ActivityCallback
    private void screenConsent(PluginCall call, ActivityResult result) {
        // Without a call there is nothing to resolve or reject.
        if (call == null) {
            return;
        }
        int resultCode = result.getResultCode();
        Intent data = result.getData();
        // Both RESULT_OK and non-null data are required. Anything else, including RESULT_OK with
        // no Intent, rejects with "cancelled".
        if (resultCode == android.app.Activity.RESULT_OK && data != null) {
            CallEngine engine = engine();
            CallHolder holder = new CallHolder(call);
            // The call is not resolved here. It travels to the engine task inside the holder.
            engine.backgroundQueue.post(new BackgroundTask(engine, 4, holder));
            Intent intent = new Intent(getContext(), ScreenCastService.class);
            // The result code and data are forwarded unchanged, because MediaProjectionManager
            // needs both to create the projection.
            intent.putExtra("resultCode", result.getResultCode());
            intent.putExtra("resultData", data);
            intent.putExtra("native", true);
            intent.putExtra("dual", Boolean.TRUE.equals(call.getBoolean("dual", false)));
            ServiceStarter.start(getContext(), intent);
            return;
        }
        call.reject("cancelled", "cancelled");
    }

    @PluginMethod
    public void setWebTransparent(PluginCall call) {
        CallEngine engine = engine();
        engine.main.post(new WebTransparencyTask(engine, Boolean.TRUE.equals(call.getBoolean("on", false))));
        call.resolve(ok());
    }

    /** Starts the local preview; the call is settled by the engine task, not here. */
    @PluginMethod public void startPreview(PluginCall call) {
        String myId = call.getString("myId");
        // myId is the only required argument. device and facing may be null.
        if (myId == null) { call.reject("missing myId", "bad_args"); return; }
        CallEngine engine = engine();
        String deviceId = call.getString("device");
        String facing = call.getString("facing");
        androidx.credentials.playservices.PreviewResultListener pr = new androidx.credentials.playservices.PreviewResultListener(call);
        // Without a usable device id from JS, fall back to the stored per-install one.
        String preDid = androidx.emoji2.text.ParticipantIds.normalizeDeviceId(deviceId);
        if (preDid == null) {
            String son = null;
            // The context can be null before the engine is attached. In that case no stored id is
            // read.
            Context ctx = engine.platform.appContext;
            if (ctx != null) {
                try {
                    son = androidx.emoji2.text.ParticipantIds.normalizeDeviceId(ctx.getApplicationContext()
                            .getSharedPreferences("gravity_call_device", Context.MODE_PRIVATE)
                            .getString("device_id", null));
                } catch (Exception ignored) { }
            }
            preDid = androidx.emoji2.text.ParticipantIds.normalizeDeviceId(son);
        }
        // preDid may still be null here if neither JS nor the preferences supplied an id.
        String trackId = androidx.emoji2.text.ParticipantIds.of(myId, preDid);
        engine.backgroundQueue.post(new PreviewStartTask(engine, pr, trackId, facing));
    }

    @PluginMethod public void switchCamera(PluginCall call) {
        CallEngine engine = engine();
        engine.backgroundQueue.post(new NetworkChangeOrCameraRunnable(engine, 3, call.getString("id")));
        call.resolve(ok());
    }

    @PluginMethod public void stopPreview(PluginCall call) {
        CallEngine engine = engine();
        engine.backgroundQueue.post(new CallStepTask(engine, 2));
        call.resolve(ok());
    }

    private CallEngine engine() {
        return CallEngine.getInstance();
    }

    /**
     * If the result cannot be converted, the call still resolves, with {ok:true}.
     */
    private static void resolveCallOrOk(PluginCall call, JSONObject result) {
        try {
            call.resolve(JSObject.fromJSONObject(result));
        } catch (Exception e) {
            call.resolve(ok());
        }
    }

    /**
     * Every fire-and-forget method resolves with this {ok:true} object.
     */
    private static JSObject ok() {
        JSObject result = new JSObject();
        result.put("ok", true);
        return result;
    }

    /**
     * Static so code that holds only a PluginCall can settle it without the plugin instance.
     */
    public static void resolveCall(PluginCall call, JSONObject result) {
        resolveCallOrOk(call, result);
    }

    public static JSObject okResult() {
        return ok();
    }

}

package dev.peldenex.gravity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.SizeF;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import androidx.activity.result.ActivityResult;

import dev.peldenex.gravity.call.CallEngine;

import tasks.CallStopAction;

import app.call.PendingCallStore;
import app.call.RingDiagnostics;
import app.call.SpeakerRouteTask;

import compat.ServiceStarter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Audio routing, call permissions, camera lens listing and screen capture for
 * the web call UI.
 *
 * While the native call engine holds a call, audio routing goes through the
 * engine; otherwise the plugin sets the audio mode itself.
 *
 * startScreenCapture shows the system screen-capture prompt and, once granted,
 * starts ScreenCastService, whose frames are sent to the web layer as
 * screenFrame events.
 */
@CapacitorPlugin(
    name = "CallAudio",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }),
        @Permission(alias = "camera", strings = { Manifest.permission.CAMERA })
    }
)
public class CallAudioPlugin extends Plugin {

    /** Turns off the lock-screen overlay of the current activity on the UI thread. */
    private void clearCallLock() {
        // Without an activity there is no lock-screen overlay to clear.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The change is posted to the UI thread, so it may run after this method returns.
        activity.runOnUiThread(() -> releaseCallLock(activity));
    }

    /** Stops showing the activity over the lock screen. */
    private static void releaseCallLock(Activity activity) {
        MainActivity.setShowOverLockScreen(activity, false);
    }

    /** True while the native call engine holds a call. */
    private static boolean nativeLive() {
        return CallEngine.getInstance().pendingCallId != null;
    }

    /** The audio mode may only be changed while the engine holds no call state. */
    private static boolean mayTouchMode() {
        CallEngine engine = CallEngine.getInstance();
        return engine.pendingCallId == null && engine.session == null;
    }

    @ActivityCallback
    private void screenCaptureResult(PluginCall call, ActivityResult result) {
        // A null call means the saved plugin call was lost, so there is nothing to resolve or
        // reject.
        if (call == null) {
            return;
        }
        // An OK result and its data are both needed; the service gets them as the resultCode and
        // resultData extras.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Context ctx = getContext();
            Intent svc = new Intent(ctx, ScreenCastService.class);
            svc.putExtra("resultCode", result.getResultCode());
            svc.putExtra("resultData", result.getData());
            ServiceStarter.start(ctx, svc);
            call.resolve();
        } else {
            // Drops the sender installed by startScreenCapture, so a refused prompt leaves no
            // frame sender behind.
            ScreenCastService.pluginBridge = null;
            call.reject("cancelled");
        }
    }

    /** Dismisses the incoming-ring notification. */
    @PluginMethod
    public void cancelIncoming(PluginCall call) {
        CallNotifier.cancelRing(getContext(), null);
        call.resolve();
    }

    /**
     * Ensure the mic/camera permission the call needs (request if missing).
     * Optional `video` (bool) also asks the camera; `audio` (bool, default
     * true) asks the microphone. Resolves with { granted }.
     */
    @PluginMethod
    public void ensurePermissions(PluginCall call) {
        boolean video = Boolean.TRUE.equals(call.getBoolean("video", false));
        boolean audio = Boolean.TRUE.equals(call.getBoolean("audio", true));

        List<String> wanted = new ArrayList<>();
        if (audio) {
            wanted.add("microphone");
        }
        if (video) {
            wanted.add("camera");
        }
        // With audio and video both false the microphone is still requested, but
        // resolvePermissions then reports granted true whatever its state, since nothing is
        // needed.
        if (wanted.isEmpty()) {
            wanted.add("microphone");
        }

        String[] aliases = wanted.toArray(new String[0]);
        boolean allGranted = true;
        for (String a : aliases) {
            // One missing alias sends the whole list to the request, so already granted ones are
            // asked again with the rest.
            if (getPermissionState(a) != PermissionState.GRANTED) {
                allGranted = false;
            }
        }

        if (allGranted) {
            resolvePermissions(call);
            return;
        }
        // The answer arrives in permsCallback, which re-reads both states rather than using the
        // request's outcome.
        requestPermissionForAliases(aliases, call, "permsCallback");
    }

    /**
     * Lists the cameras that have the backward-compatible capability, labeled by
     * 35mm equivalent focal length computed from the first focal length and the
     * sensor diagonal (0 when unknown). Cameras with the same facing and eq35
     * are listed once.
     *
     * Returns { lenses: [{ id, facing, eq35 }] }, back lenses first, then front,
     * then the rest, each group by ascending eq35. facing is 'back' | 'front' |
     * 'external' | 'unknown'.
     */
    @PluginMethod
    public void listLenses(PluginCall call) {
        JSArray arr = new JSArray();
        List<JSObject> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        try {
            CameraManager mgr = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
            for (String id : mgr.getCameraIdList()) {
                CameraCharacteristics ch = mgr.getCameraCharacteristics(id);
                int[] caps = ch.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                // A camera that reports no capabilities is skipped, just like one without
                // BACKWARD_COMPATIBLE.
                if (caps == null) {
                    continue;
                }
                boolean backwardCompatible = false;
                for (int c : caps) {
                    if (c == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) {
                        backwardCompatible = true;
                        break;
                    }
                }
                if (!backwardCompatible) {
                    continue;
                }
                Integer lensFacing = ch.get(CameraCharacteristics.LENS_FACING);
                float[] focal = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                SizeF phys = ch.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                long eq35 = 0L;
                // Only the first listed focal length is used. A missing focal list, a missing
                // physical size or a zero diagonal leaves eq35 at 0, so such cameras of one facing
                // collapse into a single entry.
                if (focal != null && focal.length > 0 && phys != null) {
                    double diag = Math.hypot(phys.getWidth(), phys.getHeight());
                    if (diag > 0) {
                        // Scales the focal length by the full-frame diagonal (43.27 mm) over the
                        // sensor diagonal. Example: 4.38 mm on a 5.6 x 4.2 mm sensor, diagonal
                        // 7.0, gives 4.38 * 43.27 / 7.0 = 27.07, rounded to 27.
                        eq35 = Math.round((focal[0] * 43.27) / diag);
                    }
                }
                String facing = lensFacing == null
                    ? "unknown"
                    : lensFacing == CameraCharacteristics.LENS_FACING_FRONT
                    ? "front"
                    : lensFacing == CameraCharacteristics.LENS_FACING_BACK
                    ? "back"
                    : "external";
                // Skip a camera whose facing and eq35 are already listed.
                String key = facing + ":" + eq35;
                // The first camera in id-list order wins; a later one with the same facing and
                // eq35 is dropped even though its id differs.
                if (seen.contains(key)) {
                    continue;
                }
                seen.add(key);
                JSObject lens = new JSObject();
                lens.put("id", id);
                lens.put("facing", facing);
                lens.put("eq35", eq35);
                out.add(lens);
            }
        } catch (Exception e) {
            // Camera2 unavailable: resolve with whatever was collected.
        }

        // Collections.sort is stable, so entries that compare equal, such as an external and an
        // unknown lens with the same eq35, keep camera id order.
        Collections.sort(out, CallAudioPlugin::compareLensEntries);
        for (JSObject lens : out) {
            arr.put(lens);
        }
        JSObject res = new JSObject();
        res.put("lenses", arr);
        call.resolve(res);
    }

    /** Facing rank (back 0, front 1, others 2), then ascending eq35. */
    private static int compareLensEntries(JSObject a, JSObject b) {
        int ra = "back".equals(a.getString("facing")) ? 0 : "front".equals(a.getString("facing")) ? 1 : 2;
        int rb = "back".equals(b.getString("facing")) ? 0 : "front".equals(b.getString("facing")) ? 1 : 2;
        if (ra != rb) {
            // Ranks are 0 to 2, so the subtraction cannot overflow.
            return ra - rb;
        }
        return Long.compare(a.optLong("eq35"), b.optLong("eq35"));
    }

    @PermissionCallback
    private void permsCallback(PluginCall call) {
        resolvePermissions(call);
    }

    /**
     * Returns the ring saved by the push service, if any, with a stale flag
     * derived from when it was saved.
     */
    @PluginMethod
    public void pendingRing(PluginCall call) {
        org.json.JSONObject pending = PendingCallStore.loadPending(getContext());
        JSObject res = new JSObject();
        if (pending != null) {
            // Only these keys are copied, each as a string, and absent keys are left out; with
            // nothing saved the result is an empty object.
            for (String k : new String[]{ "call_id", "conversation_id", "media", "actor_name", "avatar", "ts" }) {
                if (pending.has(k)) {
                    res.put(k, pending.optString(k, null));
                }
            }
            // A missing saved_at is passed to isStale as 0.
            res.put("stale", PendingCallStore.isStale(pending.optLong("saved_at", 0L), System.currentTimeMillis()));
        }
        call.resolve(res);
    }

    @PluginMethod
    public void probePermissions(PluginCall call) {
        boolean video = Boolean.TRUE.equals(call.getBoolean("video", false));
        boolean mic = getPermissionState("microphone") == PermissionState.GRANTED;
        boolean cam = getPermissionState("camera") == PermissionState.GRANTED;
        JSObject res = new JSObject();
        res.put("microphone", mic);
        res.put("camera", cam);
        // Unlike ensurePermissions, this ignores `audio`: granted always needs the microphone.
        res.put("granted", mic && (!video || cam));
        call.resolve(res);
    }

    @PluginMethod
    public void resetAudioRoute(PluginCall call) {
        if (nativeLive()) {
            // The native call engine owns the audio mode while it holds a call.
            call.resolve();
            return;
        }
        // Reached only with no pending call id, so this waits on the engine's pendingSession
        // alone. Both early returns resolve without error, so the web layer cannot tell that the
        // route was left unchanged.
        if (!mayTouchMode()) {
            call.resolve();
            return;
        }
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_NORMAL);
        am.setSpeakerphoneOn(false);
        call.resolve();
    }

    /**
     * Called when the web ring screen is shown: logs the delay for the given
     * call and resolves it as { dt }.
     */
    @PluginMethod
    public void ringShown(PluginCall call) {
        org.json.JSONObject pending = PendingCallStore.loadPending(getContext());
        // callId may be null, and pending is null when no ring is saved.
        long dt = androidx.activity.RingDelay.millisSinceReceived(call.getString("callId"), System.currentTimeMillis(), pending);
        RingDiagnostics.report(getContext(), pending, "shown mode=webview dt_ms=" + dt);
        JSObject res = new JSObject();
        res.put("dt", dt);
        call.resolve(res);
    }

    /** Screen capture needs API 29 (Q) or later and a MediaProjection service. */
    @PluginMethod
    public void screenCaptureAvailable(PluginCall call) {
        JSObject res = new JSObject();
        res.put("available", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE) != null);
        call.resolve(res);
    }

    @PluginMethod
    public void setAudioRoute(PluginCall call) {
        boolean speaker = Boolean.TRUE.equals(call.getBoolean("speaker", false));
        if (nativeLive()) {
            // Routing goes through the engine's action queue while it holds a call.
            CallEngine engine = CallEngine.getInstance();
            // The speaker choice is applied later on the engine's queue; the call resolves before
            // that task runs.
            engine.backgroundQueue.post(new SpeakerRouteTask(engine, speaker));
            call.resolve();
            return;
        }
        // As in resetAudioRoute, a pending session alone leaves the mode untouched and still
        // resolves.
        if (!mayTouchMode()) {
            call.resolve();
            return;
        }
        Context ctx = getContext();
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.setSpeakerphoneOn(speaker);
        call.resolve();
    }

    @PluginMethod
    public void startOngoingCall(PluginCall call) {
        // While the engine holds a call the ongoing-call service is not started, and the request
        // still resolves.
        if (nativeLive()) {
            call.resolve();
            return;
        }
        // Defaults to /chat when no url is given.
        String url = call.getString("url", "/chat");
        Context ctx = getContext();
        Intent i = new Intent(ctx, OngoingCallService.class);
        i.putExtra("url", url);
        ServiceStarter.start(ctx, i);
        call.resolve();
    }

    @PluginMethod
    public void startScreenCapture(PluginCall call) {
        MediaProjectionManager mgr = (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Rejects below API 29 even when the service exists, matching screenCaptureAvailable.
        if (mgr == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("unavailable");
            return;
        }
        // Frames from the capture service reach the web layer through this sender.
        ScreenCastService.pluginBridge = new ScreenFrameSender();
        // The sender is set before the prompt opens; screenCaptureResult clears it again if the
        // user declines.
        startActivityForResult(call, mgr.createScreenCaptureIntent(), "screenCaptureResult");
    }

    @PluginMethod
    public void stopOngoingCall(PluginCall call) {
        if (nativeLive()) {
            // The engine tears the call down on its own action queue.
            CallEngine e = CallEngine.getInstance();
            String cause = call.getString("reason", "local");
            e.backgroundQueue.post(new CallStopAction(e, 1, cause));
            // The lock-screen overlay is cleared in both branches, whether or not the engine held
            // the call.
            clearCallLock();
            call.resolve();
            return;
        }
        getContext().stopService(new Intent(getContext(), OngoingCallService.class));
        clearCallLock();
        call.resolve();
    }

    @PluginMethod
    public void stopScreenCapture(PluginCall call) {
        ScreenCastService.pluginBridge = null;
        getContext().stopService(new Intent(getContext(), ScreenCastService.class));
        call.resolve();
    }

    private void resolvePermissions(PluginCall call) {
        boolean video = Boolean.TRUE.equals(call.getBoolean("video", false));
        boolean audio = Boolean.TRUE.equals(call.getBoolean("audio", true));
        JSObject res = new JSObject();
        boolean mic = getPermissionState("microphone") == PermissionState.GRANTED;
        boolean cam = getPermissionState("camera") == PermissionState.GRANTED;
        res.put("granted", permissionsSatisfied(audio, video, mic, cam));
        call.resolve(res);
    }

    /** Whether every needed permission is granted: audio needs the microphone,
     *  video needs the camera. */
    public static boolean permissionsSatisfied(boolean needAudio, boolean needVideo, boolean audioGranted, boolean cameraGranted) {
        // Example: needAudio false and needVideo true means only the camera matters; both false is
        // always satisfied.
        return (!needAudio || audioGranted) && (!needVideo || cameraGranted);
    }

    /** Sends captured screen frames to the web layer as screenFrame events. */
    public final class ScreenFrameSender {

        /**
         * Each frame is one event carrying a base64 JPEG with its width and height.
         */
        public final void sendScreenFrame(int width, int height, String jpegBase64) {
            JSObject frame = new JSObject();
            frame.put("data", jpegBase64);
            frame.put("width", width);
            frame.put("height", height);
            notifyListeners("screenFrame", frame);
        }

        /** The capture stopped: "screenEnded", with no data. */
        public final void notifyEnded() {
            notifyListeners("screenEnded", new JSObject());
        }
    }
}

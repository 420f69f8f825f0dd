/*
 * Drives the CallAudio plugin against Robolectric system services. It covers cancelling an
 * incoming ring, probing and requesting microphone and camera permissions, and listing camera
 * lenses. It also covers reporting a saved pending ring, switching the audio route and capturing
 * the screen through a media projection. Each test first sets up shadow state (permissions,
 * cameras, a saved ring or a projection grant), then calls the plugin and checks both the reply
 * data and the resulting service state. The capture test installs DisplayPixels so images read
 * from the capture surface have pixel planes, and it answers the consent prompt through the host.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.util.SizeF;
import android.view.Surface;

import app.call.PendingCallStore;

import dev.peldenex.gravity.call.CallEvent;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;

public class CallAudioPluginTest extends HostTestBase {

    @Before
    public void setUp() throws Exception {
        host.start(MainActivity.class, null);
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        JSONObject reply = host.call("CallAudio", method, options);
        // Unwraps only the reply's data; optJSONObject yields null when the reply has none, so
        // error replies cannot be seen through this helper.
        return reply.optJSONObject("data");
    }

    @Test
    public void cancelIncomingEndsTheRing() throws Exception {
        // Posts an incoming-ring notification for call k1 so that there is a ring to cancel.
        CallNotifier.showIncomingRing(host.context, "Ada", "calling", "/chat", "Ada", "k1", null, null, null, null);
        NotificationManager nm = host.context.getSystemService(NotificationManager.class);

        call("cancelIncoming", new JSONObject());
        // Cancelling removes the notification by its fixed id and records CANCELLED as the static
        // current outcome.
        assertNull(shadowOf(nm).getNotification(CallNotifier.NOTIFICATION_ID));
        assertEquals(CallEvent.CallOutcome.CANCELLED, CallEvent.currentOutcome);
    }

    @Test
    public void permissionsAreProbedAndRequestedAsTheCallNeedsThem() throws Exception {
        Application app = (Application) host.context;
        // Only RECORD_AUDIO is granted, so a video probe reports the microphone but neither the
        // camera nor overall granted. A call without video needs only the microphone and is
        // granted at once.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        JSONObject video = new JSONObject().put("video", true);
        JSONObject probe = call("probePermissions", video);
        assertTrue(probe.getBoolean("microphone"));
        assertFalse(probe.getBoolean("camera") || probe.getBoolean("granted"));
        assertTrue(call("ensurePermissions", new JSONObject()).getBoolean("granted"));

        // A video call must also ask for CAMERA; answerPermissions grants the request, so the
        // reply reports granted.
        JSONObject ensured = host.answerPermissions(host.send("CallAudio", "ensurePermissions", video), true);
        String[] asked = shadowOf(host.activity()).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.CAMERA));
        assertTrue(ensured.getJSONObject("data").getBoolean("granted"));
    }

    /**
     * Registers one camera with a single focal length, a physical sensor size and one capability;
     * compatible false leaves it with depth output only.
     */
    private void addCamera(String id, int facing, float focal, float sensorW, float sensorH, boolean compatible) {
        CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(ch).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(ch).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {focal});
        shadowOf(ch).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(sensorW, sensorH));
        shadowOf(ch).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {compatible
                ? CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE
                : CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT});
        shadowOf(host.context.getSystemService(CameraManager.class)).addCamera(id, ch);
    }

    @Test
    public void lensesAreListedBackFirstByFocalLengthOncePerFacingAndLength() throws Exception {
        // The expected eq35 values match the focal length times the 36×24 mm diagonal (about
        // 43.27) divided by the sensor diagonal, rounded. Camera 2 gives 4.38 × 43.27 / 7.0 ≈ 27,
        // camera 1 gives 8.66 × 43.27 / 6.0 ≈ 62 and camera 0 gives 2.5 × 43.27 / 5.0 ≈ 22.
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, 2.5f, 4f, 3f, true);
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK, 8.66f, 4.8f, 3.6f, true);
        addCamera("2", CameraCharacteristics.LENS_FACING_BACK, 4.38f, 5.6f, 4.2f, true);
        // Camera 3 repeats camera 2's facing and length, so only one of the two is listed; camera
        // 4 lacks backward compatibility, so it is left out.
        addCamera("3", CameraCharacteristics.LENS_FACING_BACK, 4.38f, 5.6f, 4.2f, true);
        addCamera("4", CameraCharacteristics.LENS_FACING_BACK, 1f, 5.6f, 4.2f, false);

        JSONArray lenses = call("listLenses", new JSONObject()).getJSONArray("lenses");
        // Back lenses come first in ascending eq35, then the front lens.
        assertEquals("[{\"id\":\"2\",\"facing\":\"back\",\"eq35\":27},{\"id\":\"1\",\"facing\":\"back\",\"eq35\":62},"
                + "{\"id\":\"0\",\"facing\":\"front\",\"eq35\":22}]", lenses.toString());
    }

    @Test
    public void pendingRingAndRingShownReportTheSavedRing() throws Exception {
        // With nothing saved, the reply data is an empty object.
        assertEquals(0, call("pendingRing", new JSONObject()).length());
        // received_at lies 1500 ms in the past, so stale is false and the reported dt is at least
        // 1500.
        PendingCallStore.savePending(host.context, new JSONObject().put("call_id", "k1").put("media", "video")
                .put("control", "secret").put("received_at", String.valueOf(System.currentTimeMillis() - 1500))
                .put("ring_url", host.base() + "/api/v1/push/ring-ack"));

        JSONObject ring = call("pendingRing", new JSONObject());
        // Only call_id, media and stale come back; control, received_at and ring_url are not
        // echoed.
        assertEquals("{\"call_id\":\"k1\",\"media\":\"video\",\"stale\":false}", ring.toString());
        long dt = call("ringShown", new JSONObject().put("callId", "k1")).getLong("dt");
        assertTrue(String.valueOf(dt), dt >= 1500 && dt < 60000);
        // ringShown also posts a telemetry line carrying the same dt, and the host's server must
        // receive it.
        host.awaitReceived("/api/v1/telemetry/client-error", "shown mode=webview dt_ms=" + dt);
    }

    @Test
    public void audioRouteIsSetAndResetWithoutANativeCall() throws Exception {
        AudioManager am = host.context.getSystemService(AudioManager.class);
        // Outside a native call, setAudioRoute switches to communication mode with the speaker on,
        // and resetAudioRoute returns to normal mode with the speaker off.
        call("setAudioRoute", new JSONObject().put("speaker", true));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
        call("resetAudioRoute", new JSONObject());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
    }

    /** The projected display's pixels, which Robolectric's images lack: one opaque plane. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class DisplayPixels extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            // Builds one plane of 4-byte pixels whose row stride is width × 4, backed by a
            // zero-filled buffer of width × height × 4 bytes; for example, 320 × 480 gives 614400
            // bytes.
            int w = getWidth(), h = getHeight();
            return new Image.Plane[] {new Image.Plane() {
                @Override public int getRowStride() { return w * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.allocate(w * h * 4); }
            }};
        }
    }

    @Test
    @Config(shadows = DisplayPixels.class)
    public void webScreenCaptureSendsFramesUntilTheProjectionStops() throws Exception {
        assertTrue(call("screenCaptureAvailable", new JSONObject()).getBoolean("available"));
        List<Object> system = new ArrayList<>();
        // The proxy for the system projection records each method name, or the callback object
        // when the first argument is an IMediaProjectionCallback. It answers true, 0 or null
        // according to the return type.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (p, m, args) -> {
                    system.add(args != null && args[0] instanceof IMediaProjectionCallback ? args[0] : m.getName());
                    return m.getReturnType() == boolean.class ? (Object) true : m.getReturnType() == int.class ? (Object) 0 : null;
                });
        Bundle grant = new Bundle();
        // queryLocalInterface hands back the proxy, so the binder in the consent result resolves
        // to it in-process.
        grant.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder() {
            @Override public IInterface queryLocalInterface(String descriptor) { return projection; }
        });
        String frames = host.listen("CallAudio", "screenFrame");
        String ended = host.listen("CallAudio", "screenEnded");

        // Two runs check that capture can start again after stopping; run 0 ends through the
        // system callback and run 1 through the page.
        for (int run = 0; run < 2; run++) {
            String start = host.send("CallAudio", "startScreenCapture", new JSONObject());
            host.answerConsent(Activity.RESULT_OK, new Intent().putExtras(grant));
            assertTrue(host.await(start, 10000).getBoolean("success"));
            // Delivers the pending service start so that ScreenCastService exists with its
            // ImageReader.
            host.deliverServices();
            Surface display = host.service(ScreenCastService.class).imageReader.getSurface();
            // Advances the main looper one second; locking and posting a canvas then pushes one
            // image into the reader.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            display.unlockCanvasAndPost(display.lockCanvas(null));
            JSONObject frame = host.awaitEvents(frames, run + 1).get(run);
            // The frame's height equals the display height.
            assertEquals(host.context.getResources().getDisplayMetrics().heightPixels, frame.getInt("height"));
            assertTrue(frame.getString("data").length() > 0);
            if (run == 0) {
                ((IMediaProjectionCallback) system.get(0)).onStop();
                host.awaitEvents(ended, 1);
            } else {
                call("stopScreenCapture", new JSONObject());
            }
            // Polls for up to ten seconds, delivering service intents, until the capture service
            // is gone.
            for (long end = System.currentTimeMillis() + 10000; host.service(ScreenCastService.class) != null && System.currentTimeMillis() < end; Thread.sleep(10)) host.deliverServices();
            assertNull(host.service(ScreenCastService.class));
            // In each run, the last call made on the projection must be stop.
            assertEquals("stop", system.get(system.size() - 1));
            system.clear();
        }
        // Only the run ended by the system emits screenEnded; stopping from the page does not.
        assertEquals(1, host.events(ended).size());

        // Refused consent fails the start with cancelled and leaves no plugin bridge on the
        // service.
        String refused = host.send("CallAudio", "startScreenCapture", new JSONObject());
        host.answerConsent(Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", host.await(refused, 10000).getJSONObject("error").getString("message"));
        assertNull(ScreenCastService.pluginBridge);
    }
}

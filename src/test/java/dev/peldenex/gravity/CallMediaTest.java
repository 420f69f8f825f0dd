/*
 * Checks the media side of a connected call: engine setup, mic and camera tracks, preview
 * handover, screen share, audio routing and video tiles around the WebView. It also checks stats,
 * speaking levels, the audio watchdog, path switching and network handoff. Most tests add cameras
 * or codecs through Robolectric shadows, connect with a far peer, then drive NativeCall or
 * CallAudio methods. They then read the newest state event, the far peer's call_media messages and
 * the telemetry lines posted to the server. Where the loopback cannot produce a condition, tests
 * post engine tasks with chosen samples or levels straight onto the engine's background queue.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.call.PeerBinding;
import app.call.AudioLevelTask;
import app.call.StatsReportCallback;
import app.call.StatsReportTask;
import app.call.TileManager;

import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.PeerStatsPoller;
import dev.peldenex.gravity.call.WebRtcPeer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.VideoFrame;

/** Call media: tracks, camera, preview, screen share, audio route, video tiles, stats and quality. */
public class CallMediaTest extends CallTestBase {

    /** A back camera "0" and a front camera "1". */
    void addCameras() {
        // Only LENS_FACING is set on these cameras: id 0 faces back and id 1 faces front.
        CameraManager cameras = host.context.getSystemService(CameraManager.class);
        for (int i = 0; i < 2; i++) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, i == 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
            shadowOf(cameras).addCamera(String.valueOf(i), c);
        }
    }

    String telemetry(String text) throws Exception {
        // Waits for a telemetry post whose body contains the given text, and returns that post.
        return host.awaitReceived("/api/v1/telemetry/client-error", text);
    }

    @Test
    public void mediaEngineTakesServerTrialsRanksHardwareCodecsFirstAndLogsBandwidthEstimation() throws Exception {
        // Field trials saved in preferences before connecting are picked up and logged as
        // src=server with one trial.
        host.context.getSharedPreferences("gravity_call_diag", Context.MODE_PRIVATE).edit().putString("field_trials", "WebRTC-Test/Enabled/").commit();
        // A hardware HEVC encoder makes H265 show among the hardware codecs and in the local
        // offer.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.hw.hevc.encoder").setIsEncoder(true).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/hevc", 1920, 1080)).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).setColorFormats(new int[0]).build()).build());
        addCameras();
        connect("video");
        telemetry("field_trials src=server n=1");
        telemetry("hwcodecs enc=H265");
        telemetry("bwe send_side_bandwidth_estimation SetBitrates");

        // With codec vp8, the next offer lists VP8 first and the state reports the new quality.
        // Every video sender's first encoding is also capped at 300000 bps.
        host.call("NativeCall", "setQuality", new JSONObject().put("maxBps", 300000).put("link", "constrained").put("codec", "vp8"));
        telemetry("sdp_local offer peer=u2.devB v=VP8,H265");
        JSONObject quality = lastState().getJSONObject("quality");
        assertEquals(300000, quality.getInt("maxBps"));
        assertEquals("constrained", quality.getString("link"));
        assertEquals("VP8", quality.getString("codec"));
        for (org.webrtc.RtpSender sender : ((WebRtcPeer) CallEngine.getInstance().peers.get("u2.devB")).connection.getSenders()) {
            if (sender.track() instanceof org.webrtc.VideoTrack) assertEquals(300000, (int) sender.getParameters().encodings.get(0).maxBitrateBps);
        }
    }

    JSONObject lastState() throws Exception {
        // Settles twice before taking the newest state event; with no state events at all, get(-1)
        // throws.
        settle();
        settle();
        return host.events(state).get(host.events(state).size() - 1);
    }

    JSONObject local() throws Exception {
        return lastState().getJSONObject("local");
    }

    @Test
    public void micAndCameraFollowThePageAndTheAppsVisibilityAndAreReleasedAtTheEnd() throws Exception {
        addCameras();
        FarPeer far = connect("audio");
        // Each mic or camera change reaches both the far peer, as call_media, and the local state.
        host.call("NativeCall", "setMic", new JSONObject().put("on", false));
        assertFalse(far.take("call_media", null).getBoolean("mic"));
        assertFalse(local().getBoolean("micOn"));

        host.call("NativeCall", "setCam", new JSONObject().put("on", true));
        assertTrue(far.take("call_media", null).getBoolean("cam"));
        JSONObject local = local();
        assertTrue(local.getBoolean("camOn"));
        // Turning the camera on picks the front camera, id 1.
        assertEquals("1", local.getString("cameraId"));
        assertEquals("front", local.getString("facing"));

        host.call("NativeCall", "switchCamera", new JSONObject().put("id", "0"));
        assertEquals("back", local().getString("facing"));

        // Sending the app to the background turns the camera off for the far peer, and bringing it
        // back turns it on again.
        host.controller.pause().stop();
        assertFalse(far.take("call_media", null).getBoolean("cam"));
        host.controller.start().resume();
        assertTrue(far.take("call_media", null).getBoolean("cam"));

        AudioManager audio = host.context.getSystemService(AudioManager.class);
        // During the call, audio is in communication mode with focus held; after leaving, the mode
        // is normal and the focus request has been abandoned.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        host.call("NativeCall", "leave", new JSONObject());
        host.awaitEvents(ended, 1);
        settle();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void previewStartsWithTheRequestedCameraStopsAndIsHandedOverToTheCall() throws Exception {
        addCameras();
        String preview = host.listen("NativeCall", "preview");
        JSONObject options = new JSONObject().put("myId", "u1").put("device", "devA").put("facing", "back");
        // The preview returns the track id the call will use, cam-u1.devA, and emits a preview
        // event with on set to true.
        JSONObject started = host.call("NativeCall", "startPreview", options).getJSONObject("data");
        assertTrue(started.getBoolean("capturing"));
        assertEquals("back", started.getString("facing"));
        assertEquals("cam-u1.devA", started.getString("trackId"));
        assertTrue(host.awaitEvents(preview, 1).get(0).getBoolean("on"));

        // Kept before stopping, because stopPreview clears media.
        org.webrtc.CameraVideoCapturer camera = CallEngine.getInstance().media.cameraCapturer;
        host.call("NativeCall", "stopPreview", new JSONObject());
        settle();
        settle();
        assertFalse(camera.capturing);
        assertNull(CallEngine.getInstance().media);
        List<JSONObject> events = host.events(preview);
        assertFalse(events.get(events.size() - 1).getBoolean("on"));

        host.call("NativeCall", "startPreview", options);
        // A preview left running for 90 ticks is stopped and logged as preview_timeout.
        tick(90);
        telemetry("preview_timeout");
        assertNull(CallEngine.getInstance().media);

        host.call("NativeCall", "startPreview", options);
        // Connecting while a preview runs adopts its capturer, so the call's camera track keeps
        // the preview's id and is on.
        FarPeer far = connect("video");
        telemetry("preview_adopt capturing=1");
        assertEquals("cam-u1.devA", local().getString("camTrackId"));
        assertTrue(local().getBoolean("camOn"));
    }

    @Test
    public void audioRouteFollowsSpeakerChoicesAndPluggedDevices() throws Exception {
        AudioManager audio = host.context.getSystemService(AudioManager.class);
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo wired = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        // Only the earpiece and the speaker are available at first, so the route starts at
        // earpiece.
        shadowOf(audio).setAvailableCommunicationDevices(java.util.Arrays.asList(earpiece,
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        connect("audio");
        assertEquals("earpiece", lastState().getString("route"));

        host.call("NativeCall", "setSpeaker", new JSONObject().put("on", true));
        assertEquals("speaker", lastState().getString("route"));
        assertTrue(lastState().getBoolean("speakerOn"));
        // CallAudio setAudioRoute also moves the route of a native call.
        host.call("CallAudio", "setAudioRoute", new JSONObject().put("speaker", false));
        assertEquals("earpiece", lastState().getString("route"));
        // Unlike outside a call, resetAudioRoute during a native call keeps communication mode.
        host.call("CallAudio", "resetAudioRoute", new JSONObject());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // Plugging in a wired headset moves the route to wired, and unplugging it returns the
        // route to earpiece.
        shadowOf(audio).addAvailableCommunicationDevice(wired, true);
        assertEquals("wired", lastState().getString("route"));
        shadowOf(audio).removeAvailableCommunicationDevice(wired, true);
        assertEquals("earpiece", lastState().getString("route"));
    }

    /** Asks for a screen share as the page does and grants consent; returns the call's callback id. */
    String askToShare() throws Exception {
        // Sent rather than called, because the reply waits for the consent answer.
        String share = host.send("NativeCall", "setScreen", new JSONObject().put("on", true));
        host.answerConsent(Activity.RESULT_OK, new Intent());
        return share;
    }

    /** Shares the screen once the capture service runs; returns the track id. */
    String share(FarPeer far) throws Exception {
        String share = askToShare();
        // The share replies with its track id only once the capture service has started.
        host.deliverServices();
        String track = host.await(share, 10000).getJSONObject("data").getString("screenTrackId");
        JSONObject media = far.take("call_media", null);
        assertTrue(media.getBoolean("screen"));
        // The far peer gets the same screen track id as the reply and the local state.
        assertEquals(track, media.getString("screen_track"));
        assertEquals(track, local().getString("screenTrackId"));
        return track;
    }

    /** The share ended for this reason: the far side hears it and the capture service is gone. */
    void unshared(FarPeer far, String reason) throws Exception {
        assertFalse(far.take("call_media", null).getBoolean("screen"));
        assertFalse(local().getBoolean("screenOn"));
        // The reason in the telemetry line tells which path stopped the share.
        telemetry("screen_stop reason=" + reason);
        // Delivers service intents around a settle so that the capture service is gone before the
        // next share starts.
        host.deliverServices();
        settle();
        host.deliverServices();
    }

    @Test
    public void screenShareIsPublishedAfterConsentAndStopsFromThePageTheProjectionOrTheService() throws Exception {
        FarPeer far = connect("audio");
        share(far);
        // Three stop paths run in turn: the page (local), the projection's onStop (projection) and
        // the service being stopped (service).
        host.call("NativeCall", "setScreen", new JSONObject().put("on", false));
        unshared(far, "local");
        share(far);
        ((ScreenCapturerAndroid) CallEngine.getInstance().media.screenCapturer).mediaProjectionCallback.onStop();
        unshared(far, "projection");
        share(far);
        host.context.stopService(new Intent(host.context, ScreenCastService.class));
        host.deliverServices();
        unshared(far, "service");

        // Consent is granted but services are never delivered, so after 15 ticks the share fails
        // with timeout.
        String late = askToShare();
        tick(15);
        assertEquals("timeout", host.await(late, 10000).getJSONObject("error").getString("code"));
    }

    @Test
    public void tilesArePlacedAroundTheWebViewBoundToTracksAndZoomedAndThePageTurnsTransparent() throws Exception {
        addCameras();
        connect("video");
        WebView web = host.activity().getBridge().getWebView();
        // Transparency sets the WebView background to 0, and turning it off restores the page's
        // own background color.
        host.call("NativeCall", "setWebTransparent", new JSONObject().put("on", true));
        assertEquals(0, shadowOf(web).getBackgroundColor());
        host.call("NativeCall", "setWebTransparent", new JSONObject().put("on", false));
        assertEquals(0xFF0B0F19, shadowOf(web).getBackgroundColor());

        // Tile far sits at 10,20 with size 100×80 in the default layer; tile me uses layer above,
        // fit contain and zoom 2.
        JSONArray tiles = new JSONArray()
                .put(new JSONObject().put("key", "far").put("peer", "u2.devB").put("track", "cam-u2.devB").put("x", 10).put("y", 20).put("w", 100).put("h", 80))
                .put(new JSONObject().put("key", "me").put("peer", "u1.devA").put("track", "cam-u1.devA").put("w", 100).put("h", 100)
                        .put("layer", "above").put("fit", "contain").put("zoom", 2));
        host.call("NativeCall", "layoutVideo", new JSONObject().put("tiles", tiles));
        host.idle();
        TileManager manager = (TileManager) CallEngine.getInstance().tiles;
        float density = web.getResources().getDisplayMetrics().density;
        // The behind layer is the first child of the WebView's parent, so it draws under the page.
        assertSame(manager.behindLayer, ((ViewGroup) web.getParent()).getChildAt(0));
        TileManager.TileSlot far = (TileManager.TileSlot) manager.tiles.get("far");
        assertSame(manager.behindLayer, far.container.getParent());
        // Positions are in dp scaled by density: at density 2, a left margin of 10 becomes 20 px
        // and a height of 80 becomes 160 px.
        assertEquals(Math.round(10 * density), ((FrameLayout.LayoutParams) far.container.getLayoutParams()).leftMargin);
        assertEquals(Math.round(80 * density), far.container.getLayoutParams().height);
        assertEquals("cam-u2.devB", far.binding.track.id());
        // Placing a tile behind the page turns the page transparent again.
        assertEquals(0, shadowOf(web).getBackgroundColor());

        // A 640×480 frame goes through the local source; the me tile reports a width of 320, which
        // is 640 divided by its zoom of 2.
        CallEngine.getInstance().media.videoSource.getCapturerObserver().onFrameCaptured(new VideoFrame(new Frame(640, 480), 0, 1));
        assertEquals(320, ((TileManager.TileView) ((TileManager.TileSlot) manager.tiles.get("me")).renderView).frameWidth);
    }

    /** A frame buffer of a given size (the stand-in moves no pixels). */
    static final class Frame implements VideoFrame.I420Buffer {
        final int width, height;
        Frame(int width, int height) { this.width = width; this.height = height; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        /**
         * Returns a buffer of the requested scaled size, so the tile sees the size it asked for.
         */
        public VideoFrame.Buffer cropAndScale(int x, int y, int w, int h, int sw, int sh) { return new Frame(sw, sh); }
        public VideoFrame.I420Buffer toI420() { return this; }
    }

    @Test
    public void activeCallsPollStatsAndLevelsTheWatchdogRestartsThenReportsDeadAudioAndLossSwitchesToRelay() throws Exception {
        // A TURN server in the ICE list makes relay candidates available for the later path
        // switch.
        host.server.iceServers = "[{\"urls\":[\"turn:127.0.0.1:3478\"],\"username\":\"u\",\"credential\":\"p\"}]";
        FarPeer far = connect("audio");
        tick(10);
        awaitState(0, o -> o.getJSONObject("stats").has("u2.devB"));
        telemetry("stats peer=u2.devB");
        telemetry("pair_change peer=u2.devB pair=host");
        // No sound flows over the loopback, so the peer's level reads 0.
        assertEquals(0.0, CallEngine.getInstance().audioLevels.get("u2.devB"), 0);
        // The stand-in carries no sound: a level as the engine reads it from a speaking peer.
        String speaking = host.listen("NativeCall", "speaking");
        CallEngine engine = CallEngine.getInstance();
        // The holder is tied to the engine's speaking task. Posting a level of 0.5 makes u2.devB
        // speak on the next tick, and the tick after that clears the speaking list.
        ee.forgr.capacitor.social.login.SpeakingLevelHolder levels = new ee.forgr.capacitor.social.login.SpeakingLevelHolder(engine.speakingTask);
        WebRtcPeer peer = (WebRtcPeer) engine.peers.get("u2.devB");
        settle();
        engine.backgroundQueue.post(new AudioLevelTask(new PeerStatsPoller(peer, levels), levels, 0.5));
        tick(1);
        assertEquals("[\"u2.devB\"]", host.awaitEvents(speaking, 1).get(0).getJSONArray("pids").toString());
        tick(1);
        assertEquals(0, host.awaitEvents(speaking, 2).get(1).getJSONArray("pids").length());
        // With dead incoming audio, the watchdog restarts at 10 ticks, holds off at 20, and
        // reports audio_dead at 30.
        tick(10);
        telemetry("audio_watchdog n=1 dead=out");
        tick(10);
        assertTrue(host.events(error).isEmpty());
        tick(10);
        assertEquals("audio_dead", host.awaitEvents(error, 1).get(0).getString("code"));

        // The loopback loses nothing: samples as the engine reads them from a lossy path.
        for (int i = 1; i <= 3; i++) {
            WebRtcPeer.StatsSample lossy = new WebRtcPeer.StatsSample();
            lossy.outPacketsLost = 10.0 * i;
            lossy.outPacketsSent = 90.0 * i;
            lossy.localCandidateType = lossy.remoteCandidateType = "host";
            PeerBinding binding = new PeerBinding(engine, peer, true);
            engine.backgroundQueue.post(new StatsReportTask(new StatsReportCallback(peer, binding), lossy, binding));
        }
        telemetry("path_switch peer=u2.devB reason=lossy");
        assertTrue(far.take("call_signal", "ice").toString().contains("typ relay"));
    }

    @Test
    public void aNewDefaultNetworkClearsTheCellularFlagAndHandsTheCallOver() throws Exception {
        connect("audio");
        // The connected call starts with the active network marked cellular.
        assertTrue(lastState().getJSONObject("link").getBoolean("cellular"));
        int seen = host.events(state).size();
        ConnectivityManager cm = host.context.getSystemService(ConnectivityManager.class);
        // Network 7 gets Wi-Fi transport, and every registered callback sees the old network and
        // then Wi-Fi, so Wi-Fi arrives last.
        Network cellular = cm.getActiveNetwork(), wifi = ShadowNetwork.newInstance(7);
        NetworkCapabilities wifiCaps = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifiCaps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(wifi, wifiCaps);
        for (Network n : new Network[] {cellular, wifi}) {
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                callback.onAvailable(n);
                callback.onCapabilitiesChanged(n, cm.getNetworkCapabilities(n));
            }
        }
        // The change is logged and the call hands over; the cellular flag then clears, and the
        // socket reconnects and requests fresh state.
        telemetry("net_change to=wifi");
        telemetry("handoff peer=u2.devB want=wifi");
        awaitState(seen, o -> !o.getJSONObject("link").getBoolean("cellular"));
        awaitCount(2, "/api/v1/calls/ws?device=devA");
        host.awaitReceived("call_state_req");
    }

    @Test
    public void eachCallReportsAtMost120DiagnosticLines() throws Exception {
        join(U1, true);
        awaitPhase("waiting");
        String last = null;
        // Makes 130 layoutVideo calls, each with a new zoom from 1.01 to 2.30, and each one tries
        // to log a tile_zoom line.
        for (int i = 1; i <= 130; i++) {
            last = host.send("NativeCall", "layoutVideo", new JSONObject().put("tiles", new JSONArray().put(new JSONObject().put("key", "t").put("zoom", 1 + i / 100.0))));
        }
        host.await(last, 10000);
        awaitCount(120, "/api/v1/telemetry/client-error");
        // Waits so that any post past the cap would have arrived before counting exactly 120.
        Thread.sleep(300);
        assertEquals(120, host.received("/api/v1/telemetry/client-error").size());
        // The first zoom line is kept and the last one is dropped.
        telemetry("tile_zoom t@1.01");
        assertTrue(host.received("tile_zoom t@2.30").isEmpty());

        host.call("NativeCall", "leave", new JSONObject());
        host.awaitEvents(ended, 1);
        // After leaving and rejoining, a new join line is posted, so the limit applies per call.
        join(U1, true);
        awaitCount(2, "join conv=c1");
    }
}

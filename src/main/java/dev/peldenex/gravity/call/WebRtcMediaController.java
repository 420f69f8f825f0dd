/*
 * Owns the WebRTC media stack for a call. Construction initializes the peer connection factory
 * with field trials read from preferences, shares one probed hardware codec registry across
 * instances, and watches the default network for a cellular-only state. Local audio and camera
 * tracks are created lazily, while camera switching, screen-capture teardown and release dispose
 * capturers, helpers, tracks and sources in turn. An audio session sets communication mode and
 * focus, registers a device callback and then picks a route. On Android 12 and later the route is
 * chosen through the communication-device list and CommDeviceRouter with delayed retries; earlier
 * releases toggle speakerphone and Bluetooth SCO instead. release disposes the factory, audio
 * module and EGL context that track creation depends on, so it comes last.
 */
package dev.peldenex.gravity.call;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.jiguang.av.c0_2;
import cn.jiguang.commons.a.b0_2;
import cn.jiguang.commons.a.e0_2;
import cn.jiguang.commons.a.g0_2;

import dev.peldenex.gravity.BackgroundTask;
import dev.peldenex.gravity.DeferredActionRunnable;

import routing.AudioRouteResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

import app.call.AudioDeviceListener;
import app.call.WebrtcLogThrottle;
import app.call.CallMessageConsumer;
import app.call.CodecUtils;
import app.call.CallActionRunnable;
import app.call.DefaultNetworkCallback;
import app.call.HardwareCodecs;
import app.call.HardwareFirstEncoderFactory;
import app.call.LocalActionTask;
import rtc.MediaEngine;
import app.call.CellularNetworkMonitor;

public final class WebRtcMediaController implements MediaEngine {
    public final AudioManager audioManager;
    public final PeerConnectionFactory peerConnectionFactory;
    public final EglBase eglBase;
    public final JavaAudioDeviceModule audioDeviceModule;
    public final HardwareCodecs codecRegistry;
    public final CellularNetworkMonitor networkMonitor;
    public final Context appContext;
    public final DeviceRouteHelper deviceRouteHelper;
    /**
     * Static, so the trials parsed by the most recent construction are visible process-wide; it is
     * written under the class lock during construction.
     */
    public static volatile FieldTrials.FieldTrialConfig lastFieldTrials;
    public static volatile WebrtcLogThrottle bweLogThrottle;

    /**
     * Optional receiver of diagnostic lines; while it is null, emitDiag writes to the Android log
     * instead.
     */
    public volatile Consumer<String> diagSink;
    /**
     * Run by reapplyAudioRoute after each re-route, but only while a session is active.
     */
    public volatile DeferredActionRunnable pendingTask;
    public volatile LocalActionTask networkChangeTask;
    /**
     * Run after every camera switch attempt on a running capturer, whether it succeeded, failed in
     * the callback or threw.
     */
    public volatile BackgroundTask cameraSwitchListener;
    public volatile androidx.activity.CallEventRunnable captureHeightListener;

    public AudioSource audioSource;
    public AudioTrack audioTrack;
    public VideoSource videoSource;
    public SurfaceTextureHelper surfaceTextureHelper;
    public CameraVideoCapturer cameraCapturer;
    public VideoTrack localVideoTrack;

    public VideoSource screenVideoSource;
    public SurfaceTextureHelper screenSurfaceHelper;
    public ScreenCapturerAndroid screenCapturer;
    public VideoTrack screenVideoTrack;

    public Camera2Enumerator cameraEnumerator;
    public String cameraId;
    /**
     * Cleared by stopCamera; switchCamera uses it to choose between an in-place switch on the
     * running capturer and a plain id change.
     */
    public boolean cameraStarted = false;

    public volatile int captureHeight = 0;
    // Set at each camera start, for the first-frame log.
    public long cameraStartAt;
    public volatile boolean firstFrameLogged;

    /**
     * Attempt count handed to CommDeviceRouter.applyRoute. It is taken from the result while a
     * retry is requested, and reset to 0 once none is requested or when a session starts.
     */
    public int routeRetryCount = 0;
    /**
     * Created on the first retry, on the calling thread's looper, or on the main looper when that
     * thread has none.
     */
    public Handler retryHandler;

    public long lastRouteTime = 0;

    public boolean pendingRouteChange = false;

    public AudioFocusRequest audioFocusRequest;
    /**
     * Guards startAudioSession and stopAudioSession so each does its work once per session;
     * reapplyAudioRoute does nothing while this is false.
     */
    public boolean audioSessionActive = false;
    /**
     * Preference fed to the route resolver on both API paths; getCurrentAudioRoute also falls back
     * to it when the system cannot be asked.
     */
    public boolean speakerPreferred = false;
    /**
     * Records whether this controller has started Bluetooth SCO, so startBluetoothSco and
     * stopBluetoothSco each act only once.
     */
    public boolean bluetoothScoActive = false;
    public AudioDeviceListener audioDeviceCallback;

    /**
     * Maps a camera id to "front" or "back". "unknown" is never stored, so a failed or
     * inconclusive lookup is tried again next time.
     */
    public final HashMap facingCache = new HashMap();

    /**
     * Passed together with speakerPreferred to AudioRouteResolver.resolve on both API paths.
     */
    public boolean videoPreferred = false;

    public WebRtcMediaController(Context context) {
        deviceRouteHelper = new DeviceRouteHelper(this);
        appContext = context.getApplicationContext();
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

        FieldTrials.FieldTrialConfig trialConfig;
        // Initialization and the static lastFieldTrials write both happen under the class lock, so
        // concurrent constructions cannot interleave them.
        synchronized (WebRtcMediaController.class) {
            String trialBlob = "";
            // Any failure while reading preferences leaves trialBlob at its initial value and
            // construction carries on.
            try {
                trialBlob = appContext.getApplicationContext()
                        .getSharedPreferences("gravity_call_diag", Context.MODE_PRIVATE)
                        .getString("field_trials", "");
            } catch (Throwable ignored) {
            }
            // The parsed result supplies the trials string passed to initialize and is also
            // published as lastFieldTrials.
            trialConfig = FieldTrials.parseFieldTrials(trialBlob);

            lastFieldTrials = trialConfig;

            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(appContext)
                            .setFieldTrials(trialConfig.trials)
                            .setInjectableLogger(new cn.jpush.android.ab.WebrtcBweLogSink(), Logging.Severity.LS_INFO)
                            .setEnableInternalTracer(false)
                            .createInitializationOptions());
        }

        // This EGL context is shared by the hardware codec probe and by the encoder and decoder
        // factories built below.
        eglBase = EglBase.create();

        // Hardware echo cancellation and noise suppression are requested here; ensureLocalTracks
        // additionally sets echo, noise and gain constraints on the audio source.
        audioDeviceModule = JavaAudioDeviceModule.builder(appContext)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule();

        EglBase.Context eglContext = eglBase.getEglBaseContext();
        // Shared codec registry, created once per process
        HardwareCodecs registry = HardwareCodecs.instance;
        // Double-checked: the unlocked read skips the lock once the registry exists, and the
        // second check under the lock stops two constructors from both probing. The EGL context of
        // whichever constructor probes first is the one the probe sees.
        if (registry == null) {
            synchronized (HardwareCodecs.class) {
                if (HardwareCodecs.instance == null) {
                    HardwareCodecs.instance = HardwareCodecs.probe(eglContext);
                }
                registry = HardwareCodecs.instance;
            }
        }
        this.codecRegistry = registry;
        // Encoders come from the hardware-first factory and decoders from WebRTC's default
        // factory, both on this instance's EGL context.
        peerConnectionFactory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(audioDeviceModule)
                .setVideoEncoderFactory(new HardwareFirstEncoderFactory(eglBase.getEglBaseContext()))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                .createPeerConnectionFactory();

        networkMonitor = new CellularNetworkMonitor(appContext);
        androidx.credentials.playservices.NetworkListenerHolder networkListener = new androidx.credentials.playservices.NetworkListenerHolder(this);
        // The monitor's lock is held while the listener is set and the callback registered, the
        // same lock release takes while detaching them.
        synchronized (networkMonitor) {
            networkMonitor.listener = networkListener;
            // The default-network callback is registered only when the monitor has none yet.
            if (networkMonitor.callback == null) {
                ConnectivityManager connectivityManager;
                try {
                    connectivityManager = (ConnectivityManager) networkMonitor.context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                } catch (Throwable t) {
                    connectivityManager = null;
                }
                if (connectivityManager != null) {
                    // Seeds cellularOnly before any callback update. A network that is cellular
                    // but also Wi-Fi or Ethernet counts as false, and a failed lookup is logged
                    // and leaves the monitor's value untouched.
                    boolean cellularOnly = false;
                    try {
                        Network activeNetwork = connectivityManager.getActiveNetwork();
                        if (activeNetwork != null) {
                            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                            // Cellular without Wi-Fi or Ethernet
                            if (capabilities != null
                                    && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                    && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                    && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                                cellularOnly = true;
                            }
                        }
                        networkMonitor.cellularOnly = cellularOnly;
                    } catch (Throwable t) {
                        Log.w("NetworkMonitor", "active network: " + t);
                    }
                    DefaultNetworkCallback networkCallback = new DefaultNetworkCallback(networkMonitor);
                    try {
                        connectivityManager.registerDefaultNetworkCallback(networkCallback);
                        // Stored only after registration succeeds, so release only unregisters a
                        // callback that was actually registered.
                        networkMonitor.callback = networkCallback;
                    } catch (Throwable t) {
                        Log.w("NetworkMonitor", "register: " + t);
                    }
                }
            }
        }
    }

    /**
     * Locks the controller, the same monitor that the synchronized updateAudioRoute uses, so the
     * re-route and pendingTask run as one step. Outside an active session neither runs.
     */
    public static void reapplyAudioRoute(WebRtcMediaController controller) {
        synchronized (controller) {
            if (controller.audioSessionActive) {
                controller.updateAudioRoute();
                DeferredActionRunnable task = controller.pendingTask;
                if (task != null) {
                    task.run();
                }
            }
        }
    }

    /**
     * Maps a device to a route name: wired headset, wired headphones and USB headset give "wired";
     * Bluetooth SCO and BLE headset give "bluetooth"; unlisted types give "other", which
     * resolveWantedRoute ignores.
     */
    public static String deviceTypeName(final AudioDeviceInfo device) {
        // Besides the groups documented above, the built-in earpiece gives "earpiece" and the
        // built-in speaker gives "speaker"; each nested test is reached only when the type differs
        // from the one checked above it.
        int type = device.getType();
        if (type != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
            if (type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                if (type != AudioDeviceInfo.TYPE_WIRED_HEADSET && type != AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                    if (type != AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        if (type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                            return "wired";
                        }
                        if (type != AudioDeviceInfo.TYPE_BLE_HEADSET) {
                            return "other";
                        }
                    }
                    return "bluetooth";
                }
                return "wired";
            }
            return "speaker";
        }
        return "earpiece";
    }

    /**
     * Any exception from either path is logged and leaves the current route in place.
     */
    public final synchronized void updateAudioRoute() {
        if (audioManager == null) {
            return;
        }
        try {
            // Android 12 (API 31) and later route by choosing a communication device; older
            // releases toggle SCO and speakerphone directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // applyRoute gets the helper for id-to-device lookup, the wanted route name, the
                // attempts so far and a consumer bound to this controller.
                CommDeviceRouter.RouteResult route = CommDeviceRouter.applyRoute(deviceRouteHelper, resolveWantedRoute(), routeRetryCount, new CallMessageConsumer(this));
                // On retry, the result's attempt count is kept and a follow-up action is posted
                // 300 ms later. For example, if the result carries 2 attempts, the next applyRoute
                // call receives 2.
                if (route.retry) {
                    routeRetryCount = route.attempts;
                    if (retryHandler == null) {
                        Looper loop = Looper.myLooper();
                        retryHandler = new Handler(loop != null ? loop : Looper.getMainLooper());
                    }
                    retryHandler.postDelayed(new CallActionRunnable(this, 1), 300L);
                } else {
                    routeRetryCount = 0;
                }
            } else {
                // Before Android 12, Bluetooth counts as present when any output is SCO, and the
                // earpiece is always reported as present.
                boolean bt = false;
                try {
                    AudioDeviceInfo[] outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                    for (AudioDeviceInfo device : outputs) {
                        if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                            bt = true;
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }

                String target = AudioRouteResolver.resolve(speakerPreferred, videoPreferred, bt,
                        audioManager.isWiredHeadsetOn(), true);
                // SCO is started only for a "bluetooth" target and stopped for every other target;
                // speakerphone is on only for "speaker".
                if ("bluetooth".equals(target)) {
                    startBluetoothSco();
                } else {
                    stopBluetoothSco();
                }
                audioManager.setSpeakerphoneOn("speaker".equals(target));
            }
        } catch (Exception e) {
            Log.w("WebRTCMedia", "route: " + e);
        }
    }

    /**
     * Returns a line such as "id=1 ranges=15-30,30-30", or "ranges=-" when no format has a
     * framerate. It returns null when no camera is selected, Camera2 is unsupported or the query
     * throws.
     */
    public final String describeCameraFormats() {
        if (cameraId == null) {
            return null;
        }
        try {
            Camera2Enumerator enumerator = getCameraEnumerator();
            if (enumerator == null) {
                return null;
            }
            // preserve fps-range first-seen order
            Set ranges = new LinkedHashSet();
            for (CameraEnumerationAndroid.CaptureFormat f : enumerator.getSupportedFormats(cameraId)) {
                if (f != null && f.framerate != null) {
                    int min = f.framerate.min;
                    int max = f.framerate.max;
                    // Camera2 framerates come scaled by 1000. Only max is tested, and when it is
                    // 1000 or more both ends are divided, so 15000-30000 becomes "15-30" while
                    // 15-30 stays as it is.
                    if (max >= 1000) {
                        min /= 1000;
                        max /= 1000;
                    }
                    ranges.add(min + "-" + max);
                }
            }
            StringBuilder sb = new StringBuilder("id=").append(cameraId).append(" ranges=");
            if (ranges.isEmpty()) {
                sb.append('-');
            }
            // j only decides whether a comma goes before the entry.
            int j = 0;
            Iterator it = ranges.iterator();
            while (it.hasNext()) {
                String r = (String) it.next();
                sb.append(j == 0 ? "" : ",").append(r);
                j++;
            }
            return sb.toString();
        } catch (Exception e) {
            cn.jpush.android.ab.g.c("camera formats: ", "WebRTCMedia", e);
            return null;
        }
    }

    /**
     * Reports a failed camera start. The message carries err, the current camera's facing and a
     * fixed format text; t is the milliseconds elapsed since t0ms, or 0 when t0ms is 0.
     */
    public final void logCameraStart(String err, long t0ms) {
        emitDiag("camera_start ok=0 err=" + err + " fmt=1920x1080@30 lens=" + getCameraFacing()
                + " t=" + (t0ms != 0 ? System.currentTimeMillis() - t0ms : 0L));
    }

    /**
     * Creates the camera source and track once and returns the same track afterwards. The track
     * starts disabled, and its "cam-" id comes from the first call's callId, so later callIds are
     * ignored.
     */
    public final VideoTrack ensureVideoTrack(final String callId) {
        if (localVideoTrack == null) {
            videoSource = peerConnectionFactory.createVideoSource(false);
            localVideoTrack = peerConnectionFactory.createVideoTrack("cam-" + callId, videoSource);
            localVideoTrack.setEnabled(false);
        }
        return localVideoTrack;
    }

    /**
     * Creates the audio source and track once, with echo cancellation, noise suppression and gain
     * control constraints, and enables the track. Video is added only when needsVideo is set and
     * no video track exists yet.
     */
    public final void ensureLocalTracks(final String callId, boolean needsVideo) {
        if (audioTrack == null) {
            MediaConstraints audioConstraints = new MediaConstraints();
            audioConstraints.mandatory
                    .add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
            audioConstraints.mandatory
                    .add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
            audioConstraints.mandatory
                    .add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
            audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
            audioTrack = peerConnectionFactory.createAudioTrack("audio-" + callId, audioSource);
            audioTrack.setEnabled(true);
        }
        // Same creation as ensureVideoTrack, so whichever method runs first fixes the video
        // track's id.
        if (needsVideo && localVideoTrack == null) {
            videoSource = peerConnectionFactory.createVideoSource(false);
            localVideoTrack = peerConnectionFactory.createVideoTrack("cam-" + callId, videoSource);
            localVideoTrack.setEnabled(false);
        }
    }

    /**
     * Lazy. It stays null on devices without Camera2 support, and the support check is repeated on
     * each call until an enumerator exists.
     */
    public final Camera2Enumerator getCameraEnumerator() {
        if (cameraEnumerator == null && Camera2Enumerator.isSupported(appContext)) {
            cameraEnumerator = new Camera2Enumerator(appContext);
        }
        return cameraEnumerator;
    }

    /**
     * Answers from facingCache first; a camera that is neither front nor back, or a lookup that
     * throws, gives "unknown".
     */
    public final String getCameraFacing() {
        if (cameraId == null) {
            return "unknown";
        }
        String cached = (String) facingCache.get(cameraId);
        if (cached != null) {
            return cached;
        }
        String result = "unknown";
        try {
            Camera2Enumerator enumerator = getCameraEnumerator();
            if (enumerator != null) {
                if (enumerator.isFrontFacing(cameraId)) {
                    result = "front";
                } else if (enumerator.isBackFacing(cameraId)) {
                    result = "back";
                }
            }
        } catch (Exception ignored) {
        }
        if (!"unknown".equals(result)) {
            facingCache.put(cameraId, result);
        }
        return result;
    }

    /**
     * Produces "enc=<names> dec=<names>" from the shared registry's encoder and decoder lists
     * after CodecUtils.sortedNonNull.
     */
    public final String getCodecInfo() {
        ArrayList enc = CodecUtils.sortedNonNull(codecRegistry.encoderCodecs);
        ArrayList dec = CodecUtils.sortedNonNull(codecRegistry.decoderCodecs);
        return "enc=" + HardwareCodecs.joinNames(enc) + " dec=" + HardwareCodecs.joinNames(dec);
    }

    /**
     * False before ensureLocalTracks creates the track and after release clears it.
     */
    public final boolean isAudioEnabled() {
        return audioTrack != null && audioTrack.enabled();
    }

    /**
     * Tears everything down in this order: network callback, camera and screen capture, camera
     * capturer and helper, video and audio tracks, audio session, then factory, audio module and
     * EGL context. Each step catches its own errors so later steps still run.
     */
    public final void release() {
        networkChangeTask = null;
        try {
            CellularNetworkMonitor monitor = networkMonitor;
            // The listener is cleared and the callback taken out under the monitor's lock, the
            // same lock the constructor holds while registering.
            synchronized (monitor) {
                monitor.listener = null;
                DefaultNetworkCallback networkCallback = monitor.callback;
                monitor.callback = null;
                if (networkCallback != null) {
                    try {
                        ConnectivityManager connectivityManager = (ConnectivityManager) monitor.context
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (connectivityManager != null) {
                            connectivityManager.unregisterNetworkCallback(networkCallback);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        stopCamera();
        releaseScreenCapture();
        try {
            if (cameraCapturer != null) {
                cameraCapturer.dispose();
            }
        } catch (Exception e) {
        }
        cameraCapturer = null;
        try {
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
            }
        } catch (Exception e) {
        }
        surfaceTextureHelper = null;
        try {
            // Tracks are disposed before the sources that feed them; each reference is nulled even
            // when its dispose throws.
            if (localVideoTrack != null) {
                localVideoTrack.dispose();
            }
        } catch (Exception e) {
        }
        localVideoTrack = null;
        try {
            if (videoSource != null) {
                videoSource.dispose();
            }
        } catch (Exception e) {
        }
        videoSource = null;
        try {
            if (audioTrack != null) {
                audioTrack.dispose();
            }
        } catch (Exception e) {
        }
        audioTrack = null;
        try {
            if (audioSource != null) {
                audioSource.dispose();
            }
        } catch (Exception e) {
        }
        audioSource = null;
        // Ends the audio session (device callback, focus, mode) before the factory and audio
        // module are torn down.
        stopAudioSession();
        try {
            // The factory goes before the audio module it was built with, and the EGL context its
            // codec factories used is released last.
            peerConnectionFactory.dispose();
        } catch (Exception e) {
        }
        try {
            audioDeviceModule.release();
        } catch (Exception e) {
        }
        try {
            eglBase.release();
        } catch (Exception e) {
        }
    }

    /**
     * Reports the route the system is actually using. It falls back to the speakerPreferred choice
     * when AudioManager is missing, when a query throws, or when no communication device is set on
     * Android 12 and later.
     */
    public final String getCurrentAudioRoute() {
        String route;
        if (audioManager != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    AudioDeviceInfo device = audioManager.getCommunicationDevice();
                    if (device != null) {
                        int type = device.getType();
                        if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                            route = "speaker";
                        } else if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                            route = "wired";
                        } else if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                            route = "bluetooth";
                        } else if (type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                            route = "wired";
                        } else if (type == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                            route = "bluetooth";
                        } else {
                            // Any other device type, including the built-in earpiece, reports
                            // "earpiece"; this differs from deviceTypeName, which returns "other"
                            // for unlisted types.
                            route = "earpiece";
                        }
                        return route;
                    }
                } else {
                    // Before Android 12 the flags are checked in priority order: speakerphone,
                    // then SCO, then wired headset.
                    if (audioManager.isSpeakerphoneOn()) {
                        route = "speaker";
                    } else if (audioManager.isBluetoothScoOn()) {
                        route = "bluetooth";
                    } else if (audioManager.isWiredHeadsetOn()) {
                        route = "wired";
                    } else {
                        route = speakerPreferred ? "speaker" : "earpiece";
                    }
                    return route;
                }
            } catch (Exception ignored) {
            }
            return speakerPreferred ? "speaker" : "earpiece";
        }
        if (speakerPreferred) {
            return "speaker";
        }
        return "earpiece";
    }

    public final void emitDiag(String msg) {
        // The volatile field is read once, so a sink cleared concurrently is never called as null;
        // a sink that throws is logged rather than propagated.
        Consumer<String> sink = diagSink;
        if (sink == null) {
            Log.i("WebRTCMedia", msg);
            return;
        }
        try {
            sink.accept(msg);
        } catch (Throwable t) {
            Log.w("WebRTCMedia", "diag: " + t);
        }
    }

    public final void startAudioSession() {
        if (audioSessionActive) {
            return;
        }
        if (audioManager == null) {
            return;
        }
        // The flag is set before any call that can fail, so a partly failed start still counts as
        // active and stopAudioSession will undo it.
        audioSessionActive = true;
        // Each session starts applyRoute again from attempt 0.
        routeRetryCount = 0;

        try {
            // Communication mode is set first, then focus is requested, and routing runs last.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            // On API 26 and later, a focus request for voice-communication speech is built and
            // kept in audioFocusRequest, so stopAudioSession can hand the same object back. Older
            // releases use the stream-based request with transient gain.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                g0_2.h();
                AudioFocusRequest request = cn.jiguang.commons.a.i0_2.c(c0_2.d()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build()))
                        .build();
                audioFocusRequest = request;
                b0_2.e(audioManager, request);
            } else {
                audioManager.requestAudioFocus(null,
                        AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        } catch (Exception e) {
            cn.jpush.android.ab.g.c("audio session: ", "WebRTCMedia", e);
        }

        // Registered once per session; with a null handler, callbacks arrive on the main looper.
        // If registration throws, the field is reset so the next session tries again.
        if (audioDeviceCallback == null) {
            try {
                audioDeviceCallback = new AudioDeviceListener(this);
                audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
            } catch (Exception e) {
                audioDeviceCallback = null;
            }
        }

        updateAudioRoute();
    }

    public final void startBluetoothSco() {
        if (bluetoothScoActive) {
            return;
        }
        // Set before the calls, so a failure still marks SCO as started and a later
        // stopBluetoothSco will try to undo it.
        bluetoothScoActive = true;
        try {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } catch (Exception e) {
            cn.jpush.android.ab.g.c("sco start: ", "WebRTCMedia", e);
        }
    }

    public final void stopAudioSession() {
        if (!audioSessionActive) {
            return;
        }
        if (audioManager == null) {
            return;
        }
        // Cleared first, so a repeated call returns at the guard above.
        audioSessionActive = false;

        try {
            if (audioDeviceCallback != null) {
                audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
            }
        } catch (Exception ignored) {
        }
        // Nulled even when unregistering throws, so the next startAudioSession registers a fresh
        // listener.
        audioDeviceCallback = null;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later only the chosen communication device needs clearing;
                // older releases undo SCO and speakerphone directly.
                audioManager.clearCommunicationDevice();
            } else {
                stopBluetoothSco();
                audioManager.setSpeakerphoneOn(false);
            }

            // The request object exists only when it was built on API 26 or later; otherwise the
            // stream-based abandon is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
                e0_2.i(audioManager, audioFocusRequest);
            } else {
                audioManager.abandonAudioFocus(null);
            }

            // Mode returns to normal only after route and focus have been released.
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception e) {
            cn.jpush.android.ab.g.c("audio session stop: ", "WebRTCMedia", e);
        }
        // Cleared even when a step above threw, so a stale request is never handed back in a later
        // session.
        audioFocusRequest = null;
    }

    public final void stopCamera() {
        // The track is disabled whenever it exists, even if capture was not running, so local
        // video ends up muted either way.
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(false);
        }
        if (!cameraStarted) {
            return;
        }
        // Cleared before stopCapture, so a capturer that throws still leaves the camera marked as
        // stopped.
        cameraStarted = false;
        try {
            if (cameraCapturer != null) {
                cameraCapturer.stopCapture();
            }
        } catch (Exception e) {
            cn.jpush.android.ab.g.c("stopCamera: ", "WebRTCMedia", e);
        }
    }

    public final void stopBluetoothSco() {
        if (!bluetoothScoActive) {
            return;
        }
        bluetoothScoActive = false;
        try {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        } catch (Exception e) {
            cn.jpush.android.ab.g.c("sco stop: ", "WebRTCMedia", e);
        }
    }

    /**
     * Stops and disposes the screen capturer, then its track, source and texture helper. Each
     * field is nulled even when its dispose throws, so a repeated call finds nothing left to
     * dispose.
     */
    public final void releaseScreenCapture() {
        try {
            if (screenCapturer != null) {
                screenCapturer.stopCapture();
                screenCapturer.dispose();
            }
        } catch (Exception e) {
        }
        screenCapturer = null;
        try {
            if (screenVideoTrack != null) {
                screenVideoTrack.dispose();
            }
        } catch (Exception e) {
        }
        screenVideoTrack = null;
        try {
            if (screenVideoSource != null) {
                screenVideoSource.dispose();
            }
        } catch (Exception e) {
        }
        screenVideoSource = null;
        try {
            if (screenSurfaceHelper != null) {
                screenSurfaceHelper.dispose();
            }
        } catch (Exception e) {
        }
        screenSurfaceHelper = null;
    }

    public final void switchCamera(String targetCameraId) {
        // Null, empty and already-selected ids are ignored.
        if (targetCameraId == null || targetCameraId.isEmpty()) {
            return;
        }
        if (targetCameraId.equals(cameraId)) {
            return;
        }
        // With capture running, the switch happens on the live capturer. cameraId changes only in
        // the success callback; on a callback error or a thrown exception it goes back to the id
        // held before the call, and cameraSwitchListener runs in all three cases.
        if (cameraStarted && cameraCapturer != null) {
            final String fallback = cameraId;
            final String requested = targetCameraId;
            try {
                cameraCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                    @Override
                    public final void onCameraSwitchDone(boolean frontNow) {
                        cameraId = requested;
                        if (cameraSwitchListener != null) {
                            cameraSwitchListener.run();
                        }
                    }

                    @Override
                    public final void onCameraSwitchError(String err) {
                        Log.w("WebRTCMedia", "switchCamera: " + err);
                        cameraId = fallback;
                        if (cameraSwitchListener != null) {
                            cameraSwitchListener.run();
                        }
                    }
                }, targetCameraId);
            } catch (Exception e) {
                cn.jpush.android.ab.g.c("switchCamera: ", "WebRTCMedia", e);
                cameraId = fallback;
                if (cameraSwitchListener != null) {
                    cameraSwitchListener.run();
                }
            }
            return;
        }
        // With capture stopped, only the id changes, and the old capturer and texture helper are
        // disposed and cleared without notifying cameraSwitchListener.
        cameraId = targetCameraId;
        try {
            if (cameraCapturer != null) {
                cameraCapturer.dispose();
            }
        } catch (Exception e) {
        }
        cameraCapturer = null;
        try {
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
            }
        } catch (Exception e) {
        }
        surfaceTextureHelper = null;
    }

    public final String resolveWantedRoute() {
        // Notes which kinds of route the system offers as communication devices; speaker and
        // "other" entries set nothing. In this class it is called only from the Android 12 branch,
        // and if listing throws, the flags gathered so far are passed on.
        boolean hasWired = false;
        boolean hasBt = false;
        boolean hasEarpiece = false;
        try {
            Iterator<AudioDeviceInfo> it = audioManager.getAvailableCommunicationDevices().iterator();
            while (it.hasNext()) {
                switch (deviceTypeName(it.next())) {
                    case "speaker":
                        break;
                    case "wired":
                        hasWired = true;
                        break;
                    case "bluetooth":
                        hasBt = true;
                        break;
                    case "earpiece":
                        hasEarpiece = true;
                        break;
                }
            }
        } catch (Exception ignored) {
        }
        // Example: with a Bluetooth headset and the earpiece available, this calls
        // resolve(speakerPreferred, videoPreferred, true, false, true).
        return AudioRouteResolver.resolve(speakerPreferred, videoPreferred, hasBt, hasWired, hasEarpiece);
    }
}

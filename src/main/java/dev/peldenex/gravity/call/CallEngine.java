/*
 * Runs one process-wide call: it holds the join request, the CallSession, the signalling socket,
 * the WebRTC media controller, one CallEndpoint per remote participant and the native video tiles
 * drawn over the WebView. It turns their events into JSON "state", "preview", "speaking", "error"
 * and "ended" events for the plugin. Call work runs on a background HandlerThread queue and view
 * work is posted to the main-thread executor; the watchdog, speaking and refresh runnables re-post
 * themselves until joinRequest becomes null. A call starts in startSession(), which needs
 * joinRequest and myId set, moves through phases as peer callbacks arrive, and ends in endCall(),
 * which resets per-call state and hands media to main-thread cleanup.
 */
package dev.peldenex.gravity.call;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.NetworkOrRingbackRunnable;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import capture.TrackingObserver;
import compat.ServiceStarter;
import dev.peldenex.gravity.CallNotifier;
import dev.peldenex.gravity.MainActivity;
import dev.peldenex.gravity.NativeCallPlugin;
import dev.peldenex.gravity.CallHolder;
import dev.peldenex.gravity.OngoingCallService;
import dev.peldenex.gravity.ToneReleaseTask;
import dev.peldenex.gravity.ToneStopTask;
import screen.ScreenTrackReleaseTask;
import tasks.TileRebindTask;
import tasks.ToneStartTask;
import threading.HandlerExecutor;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CapturerObserver;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;
import org.webrtc.MediaStreamTrack;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;
import org.webrtc.ScreenSizeRunnable;

import app.call.CallCleanupRunnable;
import app.call.VolumeStreamRunnable;
import app.call.CameraEventLogger;
import app.call.LocalActionTask;
import app.call.CodecUtils;
import app.call.CallReportPoster;
import app.call.CallStateTask;
import app.call.HardwareCodecs;
import app.call.IceConfig;
import app.call.IceServersResultTask;
import app.call.OfferRetryRunnable;
import dev.peldenex.gravity.call.PeerMediaState;
import app.call.PeerBinding;
import app.call.PlayToneTask;
import app.call.QualityOverride;
import app.call.HandoffReporter;
import rtc.RoundedOutline;
import app.call.SdpCodecParser;
import app.call.SignalSocket;
import app.call.CallLogConsumer;
import app.call.TileHost;
import app.call.TileManager;
import app.call.ToneState;
import app.call.TrackInfo;

/**
 * Process-wide call engine, created by getInstance(). Most state is touched from the worker thread; the
 * fields marked volatile are also read from the main thread and lifecycle callbacks.
 */
public final class CallEngine {
    /**
     * Singleton slot filled lazily by getInstance() under the class lock; because it is public,
     * other code can read it directly and see null before the first getInstance() call.
     */
    public static CallEngine instance;
    public static volatile boolean startupDone;
    public static volatile boolean engineReady;
    /**
     * Static rather than per call: updateCamera() sets it after the first successful
     * describeCameraFormats(), so the camfps line is logged at most once per process, even across
     * many calls.
     */
    public static volatile boolean cameraFpsLogged;
    /**
     * Last camera_deferred line logged by updateCamera(). A new line is logged only when it
     * differs from this one and either the camera is hidden or an earlier deferral was logged; it
     * goes back to null whenever the camera is not wanted.
     */
    public String lastCameraLog;
    /**
     * Detail code written into the ended line by endCall(); the connect watchdog fills it only
     * while it is still null, so a cause set earlier wins, and endCall() clears it afterwards.
     */
    public String endDetail;
    /**
     * Network preference handed to each HandoffReporter when the watchdog's join deadline passes;
     * endCall() resets it to null.
     */
    public String wantedNetwork;
    public Context context;
    /**
     * Event target for emit(); while it is null, only ended and error events are buffered in
     * pendingEvents and all other events are dropped.
     */
    public volatile NativeCallPlugin plugin;
    /**
     * Last state object built by publishState() or endCall(), so the latest snapshot can be read
     * without waiting for the next emit.
     */
    public volatile JSONObject lastState;
    /**
     * Plugin call waiting for the outcome of a screen-share request; finishScreenRequest() takes
     * it out and resolves or rejects it, so it is completed at most once.
     */
    public CallHolder pendingScreenCall;
    /**
     * Collector of bandwidth-estimate log lines; endCall() detaches it, copies and clears its ctx
     * list under the collector's own lock, and reports the copied lines one by one after a
     * bwelog_tail header.
     */
    public WebrtcLogPatterns.ParseState bweCollector;
    /**
     * Non-null from the moment a call is requested until endCall(). It separates call mode from
     * preview mode in updateCamera(), publishState() and the preview methods, and the watchdog,
     * speaking and refresh runnables stop re-posting once it is null.
     */
    public JoinRequest joinRequest;
    /**
     * Current call session, created by startSession() only when joinRequest and myId are set;
     * endCall() nulls it before hanging up.
     */
    public CallSession session;
    public SignalSocket signalSocket;
    /**
     * Active WebRTC media controller, volatile because main-thread and lifecycle code read it;
     * releasePreview() and endCall() clear the field first and hand the controller to main-thread
     * cleanup.
     */
    public volatile WebRtcMediaController media;
    public ToneState tonePlayer;
    public String myId;
    /**
     * Set by endCall() to the controller it has just detached, so the released media stays
     * reachable after the media field is null.
     */
    public WebRtcMediaController previousMedia;
    public String deviceId;
    public String myPid;
    /**
     * Participant id used as the track key prefix while previewing without a call; clearPreview()
     * resets it.
     */
    public String previewId;
    /**
     * Server base and auth token used for the ICE-server fetch, the HTTP hangup fallback and
     * telemetry; endCall() clears the token once its final events are emitted.
     */
    public String apiBase;
    public String token;
    /**
     * Ended and error events kept while no plugin is attached, each as an array {name, data};
     * emit() caps it at 16 entries and guards it with the deque's own monitor.
     */
    public final ArrayDeque<Object[]> pendingEvents = new ArrayDeque<>();
    public WeakReference<Activity> activityRef = new WeakReference<>(null);
    public WeakReference<WebView> webViewRef = new WeakReference<>(null);
    public WeakReference<Activity> webViewOwnerRef = new WeakReference<>(null);
    /**
     * True between onActivityStarted and onActivityStopped of MainActivity; it gates the
     * foreground-service start and, together with ringingVisible, camera capture.
     */
    public volatile boolean foreground = false;
    /**
     * Makes attach() register the activity lifecycle callbacks only once.
     */
    public boolean lifecycleRegistered = false;
    /**
     * Counts reports sent by logEvent(); logEvent() stops reporting after 120 but still writes to logcat.
     */
    public int diagCount = 0;
    /**
     * Telemetry context: report() stamps each event with its call id, conversation, pid, attempt
     * and a sequence number, and the preview and end paths reset it.
     */
    public final CallTelemetry diag;
    /**
     * Starts as IceConfig.EMPTY until ICE servers are known.
     */
    public IceConfig iceConfig;
    /**
     * Set by flushSignals(); when startSession() finds it already true, it drains the signals
     * queued before the session existed.
     */
    public boolean signalingReady;
    /**
     * Guards fetchIceServers() so only one ICE-server request is made until other code clears it.
     */
    public boolean iceRequested;
    /**
     * Generation number handed to each ICE-server result callback together with the force flag.
     */
    public int iceGeneration;
    public int retryCount;
    /**
     * Signalling messages waiting for a session; flushSignals() feeds them to the session oldest
     * first and endCall() drops whatever is left.
     */
    public final ArrayDeque<JSONObject> pendingSignals;
    /**
     * One CallEndpoint per remote participant id. The insertion order of the LinkedHashMap decides
     * which peer putLinkInfo() asks first for codec names.
     */
    public final LinkedHashMap<String, CallEndpoint> peers;
    /**
     * Remote video tracks per peer: each peerId maps trackId to an int pair {width, height}.
     * onTrack() adds {0, 0} only when the peer already has an inner map, and publishState() reads
     * it as the tracks section.
     */
    public final HashMap<String, Map<String, int[]>> remoteTracks;
    /**
     * Renderable tracks under the key peerId/trackId, for example p1/cam-7: remote tracks come
     * from onTrack() and the local camera from updateCamera(). Tiles look their track up here
     * through findTrack().
     */
    public final ConcurrentHashMap<String, VideoTrack> videoTracks;
    /**
     * Latest audio level per peer id; speakingTask counts a peer as speaking at 0.02 or more.
     */
    public final HashMap<String, Double> audioLevels;
    /**
     * Per-call stats copied key by key into the state's stats object; endCall() clears it.
     */
    public final HashMap<String, Object> stats;
    public int sequence;
    public final HashMap lastBytes;
    public final HashMap lastFrames;
    public final HashSet<String> firstEvents;
    public final HashMap firstEventTimes;
    public long lastStatsAt;
    public final HashMap<String, JSONObject> statsPrevious;
    public final HashMap statsRates;
    public final HashMap<String, Long> statsLogged;
    /**
     * Number of ice_state lines logged per peer, capped at 12 by onIceState() and cleared by
     * endCall().
     */
    public final HashMap<String, Integer> iceStateLogCounts;
    /**
     * Size of the local screen-share track reported in the state; endCall() resets both to 0.
     */
    public int screenWidth;
    public int screenHeight;
    public final HashMap peerRestarts;
    public final HashSet<String> restartedPeers;
    public final HashMap peerRestartAt;
    /**
     * Per-peer call state kept by the session and stats code: peers created before ICE servers
     * were known, peers that connected at least once, each peer's first connect time, quality
     * monitor, first_* events and audio watchdog.
     */
    public final HashSet<String> pendingPeers = new HashSet<>();
    public final HashSet<String> seenPeers = new HashSet<>();
    public final HashMap<String, Long> firstConnectedAt = new HashMap<>();
    public final HashMap<String, CallQualityUtil.QualityMonitor> qualityMonitors = new HashMap<>();
    public final HashMap<String, Set<String>> firstEventsSeen = new HashMap<>();
    public final HashMap<String, AudioWatchdog> watchdogs = new HashMap<>();
    public final HashMap peerStamps = new HashMap();
    public final HashMap peerExtras = new HashMap();
    public final HashMap peerNegotiations = new HashMap();
    public final HashMap peerStatsSnapshots = new HashMap();
    public final HashMap peerStatsHistory = new HashMap();
    public boolean recovering;
    public QualityOverride quality;
    /**
     * Period of refreshTask in milliseconds: 10000 by default, and endCall() restores 10000.
     */
    public long statsIntervalMs;
    /**
     * Sorted ids from the last speaking event; speakingTask emits again only when the new sorted
     * list differs.
     */
    public ArrayList<String> speaking;
    /**
     * Whether the microphone should send. It starts true, startSession() applies it to the audio
     * track when media exists, the sibling check turns it off, and endCall() sets it back to true.
     */
    public boolean micWanted;
    /**
     * Makes SessionListener run the sibling check only once per call; endCall() resets it.
     */
    public boolean siblingChecked;
    /**
     * Camera wanted during a call; updateCamera() needs this and a session before it captures, and
     * clears it when the camera cannot start.
     */
    public boolean camWanted;
    /**
     * Set when screen sharing paused the camera; camChangedDuringScreen records that the camera
     * setting changed meanwhile, and stopScreenShare() turns the camera back on only if it was
     * paused and not changed.
     */
    public boolean camPausedByScreen;
    public boolean camChangedDuringScreen;
    /**
     * Lets startForegroundService() start the ongoing-call service once per call; endCall() clears
     * it.
     */
    public boolean foregroundServiceStarted;
    /**
     * Guard that makes endCall() run its teardown once: while it stays true, a second call returns
     * at once.
     */
    public boolean ended;
    /**
     * Call id known before a join request exists; endCall() falls back to it for the ended event,
     * and MainActivity's start checks it.
     */
    public volatile String pendingCallId;
    /**
     * While false, screenSizeSink reports the next screen frame and sets it, so only the first
     * frame is measured.
     */
    public boolean firstScreenFrame;
    public boolean screenRequested;
    /**
     * Native tile views over the WebView, created lazily by ensureTiles() and dropped on teardown
     * or when their activity is destroyed.
     */
    public volatile TileManager tiles;
    /**
     * Tile specs from the page: each object may carry key, layer, x, y, w, h, radius, zoom, zx,
     * zy, fit, mirror, peer and track; positions and sizes are page units that layoutTiles()
     * multiplies by the display density.
     */
    public volatile JSONArray tileLayout;
    /**
     * False until layoutTiles() has applied a layout to the current manager; rebindTiles() does a
     * full layout while it is false.
     */
    public boolean tilesLaidOut;
    public WeakReference<Activity> tilesActivity;
    /**
     * Preview mode flag; with no joinRequest it alone decides whether the camera is wanted.
     */
    public boolean previewOn;
    /**
     * True while IncomingCallActivity is started; like foreground it lets the camera capture, and
     * it selects the inactive app state in audioProbe().
     */
    public volatile boolean ringingVisible;
    /**
     * Sinks attached to the local camera track; releasePreview() detaches each one before the
     * media is handed off.
     */
    public final ArrayList<VideoSink> localSinks;
    /**
     * Timeout task for the preview; clearPreview() removes it from the worker queue, as
     * finishScreenRequest() does for screenShareTimeout.
     */
    public final androidx.activity.CallTimeoutRunnable previewTimeout;
    public final com.getcapacitor.ScreenRequestTimeout screenShareTimeout;
    public final VideoSink screenSizeSink;
    public String lastZoomSummary;
    public final androidx.emoji2.text.StatsRefreshRunnable statsTask;
    public final NetworkOrRingbackRunnable qualityTask;
    public final Runnable watchdog;
    public final Runnable speakingTask;
    public final Runnable refreshTask;
    public final PeerListener peerListener;
    /**
     * Worker executor on the gravity-call HandlerThread; call state changes and the periodic
     * runnables run here.
     */
    public final HandlerExecutor backgroundQueue;
    /**
     * Main-thread executor used for view work: tile rebinding, track release and media cleanup.
     */
    public final HandlerExecutor main;
    public final cn.jiguang.ab.s_2 clock;
    /**
     * Supplies the application context and stops screen casting; many methods skip work while its
     * appContext is null, that is before attach().
     */
    public final CallServiceHelper platform;

    /**
     * Only builds empty state and the callback objects; nothing is posted here, so no timer runs
     * until other code posts watchdog, speakingTask or refreshTask. The callbacks read
     * backgroundQueue and main, which are assigned last, only when they run later.
     */
    public CallEngine(HandlerExecutor backgroundQueue, HandlerExecutor main, cn.jiguang.ab.s_2 clock, CallServiceHelper platform) {
        CallTelemetry diagSession = new CallTelemetry();
        diagSession.seq = 0;
        diagSession.lastTimeMs = -1L;
        diag = diagSession;
        iceConfig = IceConfig.EMPTY;
        signalingReady = false;
        iceRequested = false;
        iceGeneration = 0;
        retryCount = 0;
        pendingSignals = new ArrayDeque<>();
        peers = new LinkedHashMap<>();
        remoteTracks = new HashMap<>();
        videoTracks = new ConcurrentHashMap<>();
        audioLevels = new HashMap<>();
        stats = new HashMap<>();
        sequence = 0;
        lastBytes = new HashMap<>();
        lastFrames = new HashMap<>();
        firstEvents = new HashSet<>();
        firstEventTimes = new HashMap<>();
        lastStatsAt = 0L;
        statsPrevious = new HashMap<>();
        statsRates = new HashMap<>();
        statsLogged = new HashMap<>();
        iceStateLogCounts = new HashMap<>();
        screenWidth = 0;
        screenHeight = 0;
        peerRestarts = new HashMap<>();
        restartedPeers = new HashSet<>();
        peerRestartAt = new HashMap<>();
        quality = QualityOverride.EMPTY;
        statsIntervalMs = 10000L;
        speaking = new ArrayList<>();
        micWanted = true;
        siblingChecked = false;
        camWanted = false;
        camPausedByScreen = false;
        camChangedDuringScreen = false;
        foregroundServiceStarted = false;
        ended = false;
        pendingCallId = null;
        firstScreenFrame = false;
        screenRequested = false;
        tilesLaidOut = false;
        tilesActivity = new WeakReference<>(null);
        previewOn = false;
        ringingVisible = false;
        localSinks = new ArrayList<>();
        previewTimeout = new androidx.activity.CallTimeoutRunnable(this, 7);
        screenShareTimeout = new com.getcapacitor.ScreenRequestTimeout(this, 4);
        // Reports the size of the first screen-share frame.
        screenSizeSink = new ScreenSizeSink() {
            @Override
            public final void onFrame(VideoFrame frame) {
                CallEngine engine = CallEngine.this;
                // Only the first frame after firstScreenFrame is cleared is reported; later frames
                // return at once. The size is passed on through the worker queue instead of being
                // handled inside onFrame.
                if (engine.firstScreenFrame) {
                    return;
                }
                engine.firstScreenFrame = true;
                // Rotated sizes follow the frame's rotation: a 1920x1080 buffer rotated by 90
                // degrees gives width 1080 and height 1920.
                int rotatedWidth = frame.getRotatedWidth();
                int rotatedHeight = frame.getRotatedHeight();
                engine.backgroundQueue.post(new ScreenSizeRunnable(this, rotatedWidth, rotatedHeight, 1));
            }
        };
        lastZoomSummary = "-";
        statsTask = new androidx.emoji2.text.StatsRefreshRunnable(this, 3);
        qualityTask = new NetworkOrRingbackRunnable(this, 3);
        // Once a second: state requests, connect timeout, stalled peers and keep-alive pings.
        watchdog = new Runnable() {
            @Override
            public final void run() {
                CallEngine engine = CallEngine.this;
                // A null joinRequest ends the loop, because the re-post at the bottom is skipped.
                if (engine.joinRequest == null) {
                    return;
                }
                CallSession session = engine.session;
                if (session != null) {
                    int phase = session.state;
                    // Phases 1 and 6 skip every check, but the loop keeps running while
                    // joinRequest is set.
                    if (phase != 1 && phase != 6) {
                        long currentTimeMillis = System.currentTimeMillis();
                        long nextStateReq = session.pendingTimeoutAt;
                        // A negative pendingTimeoutAt disables state requests.
                        if (nextStateReq >= 0L && currentTimeMillis >= nextStateReq) {
                            session.send(session.newCallMessage("call_state_req"));
                            // The backoff index is capped at 2, so RETRY_DELAYS_MS needs at
                            // least three entries; attempt 5 still uses entry 2.
                            int step = Math.min(++session.retryCount, 2);
                            session.pendingTimeoutAt = CallSession.RETRY_DELAYS_MS[step] + currentTimeMillis;
                        }
                        if (session.isActive()) {
                            long connectStartedAt;
                            // Connect timeout: with no connected peer 30 s after firstPeerAt, the
                            // call ends as failed. For example firstPeerAt 10000 and now 40000
                            // differ by 30000, which fires; a negative firstPeerAt means the clock
                            // has not started. Once any peer has connected, session.connected
                            // stays true and this branch no longer fires.
                            if (!session.connected && (connectStartedAt = session.firstPeerAt) >= 0L
                                    && currentTimeMillis - connectStartedAt >= 30000L) {
                                if (engine.endDetail == null) {
                                    engine.endDetail = "err_call_connect_failed";
                                }
                                engine.logEvent("watchdog connect", null);
                                engine.emitError("call_connect_failed");
                                session.hangUp("failed");
                            } else {
                                // The join-deadline check is one-shot: the deadline is set to -1
                                // before the scan, so later ticks skip it until something sets it
                                // again.
                                long peerCheckAt = session.joinDeadline;
                                if (peerCheckAt >= 0L && currentTimeMillis >= peerCheckAt) {
                                    session.joinDeadline = -1L;
                                    ArrayList list = new ArrayList<>(session.peers.keySet());
                                    int size = list.size();
                                    int index = 0;
                                    while (index < size) {
                                        Object item = list.get(index);
                                        index++;
                                        String peerId = (String) item;
                                        // Only peers that are neither connected nor pending are
                                        // renegotiated, and only those with a CallEndpoint.
                                        if (!session.connectedPeers.contains(peerId)
                                                && !session.pendingPeers.contains(peerId)) {
                                            CallEndpoint peer = engine.peers.get(peerId);
                                            if (peer == null) {
                                                continue;
                                            }
                                            String network = engine.wantedNetwork;
                                            peer.checkHandoff(new HandoffReporter(engine, peer, network));
                                        }
                                    }
                                }
                                // Keep-alive: onConnectionState() arms nextPingAt 30 s after the
                                // first connect, and each ping moves it another 30 s ahead.
                                long nextPingAt = session.nextPingAt;
                                if (nextPingAt >= 0L && currentTimeMillis >= nextPingAt) {
                                    session.send(session.newCallMessage("call_ping"));
                                    session.nextPingAt = currentTimeMillis + 30000L;
                                }
                            }
                        }
                    }
                }
                // Re-arms itself every second while joinRequest is set, whatever the session
                // phase.
                engine.backgroundQueue.postDelayed(this, 1000L);
            }
        };
        // Every 400 ms: publishes which peers are speaking and asks each peer to poll its audio
        // level.
        speakingTask = new SpeakingLevelListener() {
            @Override
            public final void run() {
                CallEngine engine = CallEngine.this;
                LinkedHashMap<String, CallEndpoint> peerMap = engine.peers;
                if (engine.joinRequest == null) {
                    return;
                }
                ArrayList<String> list = new ArrayList<>();
                for (Map.Entry<String, Double> entry : engine.audioLevels.entrySet()) {
                    // Levels of peers already removed from peers are ignored even if they remain
                    // in audioLevels.
                    if (entry.getValue() >= 0.02 && peerMap.containsKey(entry.getKey())) {
                        list.add(entry.getKey());
                    }
                }
                // Sorting makes the comparison independent of map order: levels {b: 0.5, a: 0.03,
                // c: 0.01} give [a, b], and an unchanged set emits nothing.
                Collections.sort(list);
                if (!list.equals(engine.speaking)) {
                    engine.speaking = list;
                    JSONObject object = new JSONObject();
                    try {
                        object.put("pids", new JSONArray(list));
                    } catch (JSONException e) {}
                    engine.emit("speaking", object);
                }
                for (CallEndpoint peer : peerMap.values()) {
                    peer.pollAudioLevel(new ee.forgr.capacitor.social.login.SpeakingLevelHolder(this));
                }
                engine.backgroundQueue.postDelayed(this, 400L);
            }
        };
        // Stats loop: while the session is active (phase 5) it forces a stats request on every
        // peer, then re-posts after statsIntervalMs; the interval is read at each run, so a
        // changed value applies from the next post.
        refreshTask = new Runnable() {
            @Override
            public final void run() {
                CallEngine engine = CallEngine.this;
                if (engine.joinRequest == null) {
                    return;
                }
                CallSession session = engine.session;
                if (session != null && session.state == 5) {
                    engine.refreshPeers(null, true);
                }
                engine.backgroundQueue.postDelayed(this, engine.statsIntervalMs);
            }
        };
        peerListener = new PeerListener() {
            @Override
            public final void onBitrate(int start, int ceiling, String peerId, String reseed) {
                // Bitrates are integer-divided by 1000 before printing, so a start of 1500999 logs
                // as 1500k.
                String line = cn.jiguang.ab.s_2.b("bwe peer=", peerId, " reseed=", reseed, " start=").append(start / 1000)
                        .append("k ceiling=").append(ceiling / 1000).append("k").toString();
                CallEngine.this.logEvent(line, null);
            }

            @Override
            public final void onIceState(String peerId, String iceState) {
                CallEngine engine = CallEngine.this;
                // The pc state shown is the peer's last connection state in the session.
                CallSession session = engine.session;
                CallSession.PeerState peerState = session == null ? null
                        : (CallSession.PeerState) session.peerStates.get(peerId);
                String pcState = peerState == null ? null : peerState.value;
                HashMap<String, Integer> counts = engine.iceStateLogCounts;
                Integer logged = counts.get(peerId);
                int count;
                if (logged == null) {
                    count = 0;
                } else {
                    count = logged;
                }
                // At most 12 ice_state lines per peer, so a flapping connection cannot use up the
                // logEvent() report budget.
                if (count >= 12) {
                    return;
                }
                count++;
                counts.put(peerId, count);
                engine.logEvent(new StringBuilder("ice_state peer=").append(peerId).append(" ice=")
                        .append(iceState == null ? "-" : iceState).append(" pc=")
                        .append(pcState == null ? "-" : pcState).toString(), null);
            }

            @Override
            public final void onLink(String peerId, boolean relay, boolean metered, boolean cellular, String via,
                    boolean forced) {
                // Booleans print as 1 or 0, a null or empty via prints as -, and forced=1 appears
                // only when forced is true.
                String line = new StringBuilder("link peer=").append(peerId).append(" relay=").append(relay ? 1 : 0)
                        .append(" metered=").append(metered ? 1 : 0).append(" cellular=").append(cellular ? 1 : 0)
                        .append(" via=").append(via == null || via.isEmpty() ? "-" : via)
                        .append(forced ? " forced=1" : "").toString();
                CallEngine.this.logEvent(line, null);
            }

            @Override
            public final void onTrack(String peerId, MediaStreamTrack track, boolean added) {
                CallEngine engine = CallEngine.this;
                HandlerExecutor mainThread = engine.main;
                ConcurrentHashMap<String, VideoTrack> tracks = engine.videoTracks;
                // Non-video tracks are only examined when added: audio from another participant
                // with the same owner is disabled and logged, and nothing is recorded for them
                // otherwise.
                if (!(track instanceof VideoTrack)) {
                    if (added) {
                        String pid = engine.myPid;
                        if (pid != null && peerId != null && !pid.equals(peerId)) {
                            String myOwner = androidx.emoji2.text.ParticipantIds.ownerOf(pid);
                            String peerOwner = androidx.emoji2.text.ParticipantIds.ownerOf(peerId);
                            // Another device of the same account: mute its audio to avoid echo.
                            if (myOwner != null && myOwner.equals(peerOwner)) {
                                try {
                                    track.setEnabled(false);
                                    engine.logEvent("sibling_audio_muted peer=" + peerId, null);
                                    return;
                                } catch (Throwable e) {
                                    Log.w("NativeCall", "sibling audio disable " + peerId + ": " + e);
                                    return;
                                }
                            }
                        }
                    }
                    return;
                }
                // Lookups use the key peerId/trackId, the same form findTrack() builds for tiles.
                Map<String, int[]> trackSizes = engine.remoteTracks.get(peerId);
                String key = peerId + "/" + track.id();
                String trackId = track.id();
                CallSession session = engine.session;
                PeerMediaState mediaState;
                if (session != null) {
                    mediaState = (PeerMediaState) session.peerMedia.get(peerId);
                } else {
                    mediaState = null;
                }
                boolean screen;
                // A track is screen share when its id equals the screenTrack the peer announced,
                // otherwise when the id starts with screen-; publishState() applies the same rule.
                if (trackId == null) {
                    screen = false;
                } else if (mediaState != null) {
                    String screenTrack = mediaState.screenTrack;
                    if (screenTrack != null && screenTrack.equals(trackId)) {
                        screen = true;
                    } else {
                        screen = trackId.startsWith("screen-");
                    }
                } else {
                    screen = trackId.startsWith("screen-");
                }
                String kind = screen ? "screen" : "cam";
                StringBuilder builder = new StringBuilder("remote_track ");
                cn.jiguang.ab.t_2.b(builder, added ? "add" : "remove", " kind=", kind, " peer=");
                engine.logEvent(builder.append(peerId).toString(), null);
                // Added tracks get a {0, 0} size entry and go into videoTracks; removed ones leave
                // both maps and, if one was present, are handed to the main thread. Either way a
                // TileRebindTask goes to the main thread and state is published.
                if (added) {
                    if (trackSizes != null) {
                        trackSizes.put(track.id(), new int[]{0, 0});
                    }
                    tracks.put(key, (VideoTrack) track);
                } else {
                    if (trackSizes != null) {
                        trackSizes.remove(track.id());
                    }
                    VideoTrack removed = tracks.remove(key);
                    if (removed != null) {
                        mainThread.post(new androidx.activity.IceAndTrackRunnable(this, 9, removed));
                    }
                }
                mainThread.post(new TileRebindTask(engine, 2));
                engine.publishState();
            }

            @Override
            public final void onIceCandidate(String peerId, JSONObject data) {
                // Candidates travel as call_signal messages of kind ice through onSdp().
                onSdp(peerId, "ice", data);
            }

            /**
             * The first connected peer makes the call active (phase 5), which stops the connect
             * watchdog, starts the stats loop and arms the call_ping keep-alive. Events of peers
             * no longer in the engine are dropped, and so is "closed": a peer closes on its way out.
             */
            @Override
            public final void onConnectionState(String peerId, CallSession.PeerState state, String name) {
                CallEngine engine = CallEngine.this;
                CallSession session = engine.session;
                CallEndpoint peer = engine.peers.get(peerId);
                if (session == null || peer == null || state == CallSession.PeerState.CLOSED) {
                    return;
                }
                // The state is recorded before the CONNECTED check, so publishState() shows every
                // state other than closed, such as checking or failed.
                session.peerStates.put(peerId, state);
                engine.logEvent("pc_state peer=" + peerId + " state=" + name, null);
                if (state == CallSession.PeerState.CONNECTED) {
                    long now = System.currentTimeMillis();
                    session.connectedPeers.add(peerId);
                    engine.seenPeers.add(peerId);
                    if (!engine.firstConnectedAt.containsKey(peerId)) {
                        engine.firstConnectedAt.put(peerId, now);
                    }
                    // Only the first connection of the session stamps connectedAt and arms the
                    // keep-alive 30 s later; later connections leave both alone.
                    if (!session.connected) {
                        session.connected = true;
                        session.connectedAt = now;
                        session.nextPingAt = now + 30000L;
                    }
                    // Any connected peer moves the call to phase 5 unless it is idle (1) or ended
                    // (6).
                    if (session.state != 1 && session.state != 6) {
                        session.state = 5;
                    }
                    peer.onCallStarted();
                } else {
                    // A peer leaving CONNECTED only leaves connectedPeers; session.connected stays
                    // true, so the 30 s connect watchdog does not start over.
                    session.connectedPeers.remove(peerId);
                }
                // Each accepted event ends in SessionListener.onStateChanged(), which republishes
                // state.
                session.observer.onStateChanged();
            }

            @Override
            public final void log(String line, JSONObject extra) {
                CallEngine.this.logEvent(line, extra);
            }

            @Override
            public final void post(Runnable task) {
                CallEngine.this.backgroundQueue.post(task);
            }

            @Override
            public final void onSdp(String peerId, String kind, JSONObject data) {
                CallEngine engine = CallEngine.this;
                // Signals are dropped entirely while there is no session or no socket, for example
                // after endCall() has cleared them.
                if (engine.session != null && engine.signalSocket != null) {
                    CallEndpoint peer = engine.peers.get(peerId);
                    // An offer for a peer that has already negotiated is logged as a renegotiation
                    // before it is sent.
                    if ("offer".equals(kind) && peer != null && peer.isNegotiated()) {
                        engine.logEvent("renegotiate_out peer=" + peerId, null);
                    }
                    if (data.has("sdp")) {
                        engine.logEvent(cn.jiguang.ab.s_2.b("sdp_local ", kind, " peer=", peerId, " v=")
                                .append(SdpCodecParser.extractCodecs(data.optString("sdp", ""))).toString(), null);
                    }
                    JSONObject message = new JSONObject();
                    try {
                        message.put("type", "call_signal");
                        message.put("conversation_id", engine.session.conversationId);
                        message.put("call_id", engine.session.callId);
                        message.put("to", peerId);
                        message.put("kind", kind);
                        message.put("data", data);
                    } catch (JSONException e) {}
                    // The device id is added when known and not already in the message.
                    if (engine.signalSocket != null) {
                        if (engine.deviceId != null && !message.has("device")) {
                            try {
                                message.put("device", engine.deviceId);
                            } catch (JSONException e) {}
                        }
                        engine.signalSocket.send(message);
                    }
                }
            }
        };
        this.backgroundQueue = backgroundQueue;
        this.main = main;
        this.clock = clock;
        this.platform = platform;
    }

    /**
     * Drops the diag sink, pending task and both listeners before release(); an exception from
     * release is logged and swallowed, so teardown continues.
     */
    public static void releaseMedia(WebRtcMediaController media) {
        try {
            media.diagSink = null;
            media.pendingTask = null;
            media.captureHeightListener = null;
            media.cameraSwitchListener = null;
            media.release();
            return;
        } catch (Exception e) {
            cn.jpush.android.ab.g.c("media release: ", "NativeCall", e);
            return;
        }
    }

    /**
     * Returns - for a missing or empty value, so {"a": ""} and {} both give - for key a.
     */
    public static String optStringOrDash(String key, JSONObject object) {
        String value = object.optString(key, "");
        return value.isEmpty() ? "-" : value;
    }

    /** Reads the "sub" claim from the payload of a JWT without verifying it. */
    public static String jwtSubject(String jwt) {
        if (jwt == null) {
            return null;
        }
        // The payload is the second dot-separated part; a token without a dot gives null.
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        String subject;
        boolean empty;
        try {
            String payload = parts[1];
            int length;
            // Trailing = padding is stripped before decoding.
            for (length = payload.length(); length > 0 && payload.charAt(length - 1) == '='; length--) {}
            // Each character carries 6 bits, so 22 characters give 132 bits and 16 whole bytes;
            // left-over bits are dropped.
            byte[] bytes = new byte[length * 6 / 8];
            int bits = 0;
            int buffer = 0;
            int out = 0;
            for (int index = 0; index < length; index++) {
                char charAt = payload.charAt(index);
                // Characters are looked up in the URL-safe base64 alphabet first; + and / are also
                // accepted as 62 and 63, so either base64 alphabet decodes. Any other character
                // sets bytes to null and the method returns null.
                int value = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".indexOf(charAt);
                if (value < 0) {
                    if (charAt == '+') {
                        value = 62;
                    } else {
                        if (charAt != '/') {
                            bytes = null;
                            break;
                        }
                        value = 63;
                    }
                }
                // bits counts the bits in buffer not yet written out. Four characters give 24
                // bits: the 2nd writes buffer >> 4, the 3rd buffer >> 2, the 4th buffer >> 0, and
                // bits is back at 0. Only the low 8 bits after the shift are kept, so high bits
                // pushed out of the int do not matter.
                buffer = buffer << 6 | value;
                int next = bits + 6;
                if (next >= 8) {
                    bits -= 2;
                    bytes[out] = (byte) (buffer >> bits & 0xff);
                    out++;
                } else {
                    bits = next;
                }
            }
            if (bytes == null) {
                return null;
            }
            // A payload that is not a JSON object throws and yields null; a missing or empty sub
            // also yields null.
            subject = new JSONObject(new String(bytes, StandardCharsets.UTF_8)).optString("sub", "");
            empty = subject.isEmpty();
        } catch (Exception e) {
            return null;
        }
        if (empty) {
            return null;
        }
        return subject;
    }

    /**
     * Derives the calls socket URL from an API URL: the part before the first /api/v1/ is kept,
     * https becomes wss and http becomes ws, and other schemes stay as they are. Null input, no
     * /api/v1/, or /api/v1/ at index 0 give null.
     */
    public static String socketUrl(String apiUrl) {
        if (apiUrl == null) {
            return null;
        }
        int indexOf = apiUrl.indexOf("/api/v1/");
        if (indexOf <= 0) {
            return null;
        }
        String base = apiUrl.substring(0, indexOf);
        if (base.startsWith("https://")) {
            base = "wss://" + base.substring(8);
        } else if (base.startsWith("http://")) {
            base = "ws://" + base.substring(7);
        }
        return cn.jpush.android.ab.f_2.a(base, "/api/v1/calls/ws");
    }

    /**
     * Null ids give null, so a tile spec without peer or track binds no track.
     */
    public static VideoTrack findTrack(CallEngine engine, String peerId, String trackId) {
        if (peerId != null && trackId != null) {
            return engine.videoTracks.get(peerId + "/" + trackId);
        }
        return null;
    }

    /**
     * Rounds the value to a whole number, so 12.5 gives 13 and -0.5 gives 0; a missing key gives
     * -.
     */
    public static String optRoundedOrDash(String key, JSONObject object) {
        if (object.has(key)) {
            return String.valueOf(Math.round(object.optDouble(key, 0.0)));
        }
        return "-";
    }

    /**
     * Lazily builds the one engine on first use, starting the gravity-call HandlerThread whose
     * looper backs the worker executor; synchronized, so two first callers cannot build two
     * engines.
     */
    public static synchronized CallEngine getInstance() {
        if (instance == null) {
            HandlerThread thread = new HandlerThread("gravity-call");
            thread.start();
            instance = new CallEngine(new HandlerExecutor(new Handler(thread.getLooper())),
                    new HandlerExecutor(new Handler(Looper.getMainLooper())), new cn.jiguang.ab.s_2(),
                    new CallServiceHelper());
        }
        return instance;
    }

    /**
     * Adds hw, link, caps, quality and advertise to a state object. Codec sets come from the
     * media's registry, then HardwareCodecs.instance, then an empty set; peers whose stats call
     * throws are skipped, and the advertised codec list comes from the first peer that returns
     * one, or else is built from the hardware codecs.
     */
    public final void putLinkInfo(JSONObject object) throws JSONException {
        WebRtcMediaController media = this.media;
        HardwareCodecs codecs;
        if (media != null) {
            // Hardware codecs come from the media session, then HardwareCodecs.instance, and
            // finally an empty set.
            try {
                codecs = media.codecRegistry;
            } catch (Throwable e) {
                codecs = null;
            }
        } else {
            codecs = null;
        }
        if (codecs == null) {
            codecs = HardwareCodecs.instance;
        }
        if (codecs == null) {
            Set<String> empty = Collections.emptySet();
            codecs = new HardwareCodecs(empty, empty);
        }
        JSONObject hw = new JSONObject();
        try {
            hw.put("enc", new JSONArray(CodecUtils.sortedNonNull(codecs.encoderCodecs)));
            hw.put("dec", new JSONArray(CodecUtils.sortedNonNull(codecs.decoderCodecs)));
            hw.put("pin", true);
        } catch (JSONException e) {}
        object.put("hw", hw);
        JSONObject constrained = new JSONObject();
        JSONObject relay = new JSONObject();
        JSONObject via = new JSONObject();
        JSONObject caps = new JSONObject();
        List advertise = null;
        for (Map.Entry<String, CallEndpoint> entry : peers.entrySet()) {
            JSONObject peerCaps = null;
            try {
                peerCaps = entry.getValue().getStats();
            } catch (Throwable e) {}
            if (peerCaps != null) {
                caps.put(entry.getKey(), peerCaps);
                // constrained is true only when the peer's link field equals constrained, and a
                // missing field counts as direct. relay and via are added only when the peer
                // reports them, and a null via stays JSON null.
                constrained.put(entry.getKey(), "constrained".equals(peerCaps.optString("link", "direct")));
                if (peerCaps.has("relay")) {
                    relay.put(entry.getKey(), peerCaps.optBoolean("relay", false));
                }
                if (peerCaps.has("via")) {
                    via.put(entry.getKey(), peerCaps.isNull("via") ? JSONObject.NULL : peerCaps.optString("via"));
                }
            }
            // Peers are asked in insertion order until one returns a non-null list; a peer that
            // throws leaves advertise null and the next peer is asked.
            if (advertise == null) {
                try {
                    advertise = entry.getValue().getCodecNames();
                } catch (Throwable e) {}
            }
        }
        int index = 0;
        JSONObject link = new JSONObject();
        WebRtcMediaController current = this.media;
        boolean cellular;
        if (current != null) {
            try {
                cellular = current.networkMonitor.cellularOnly;
            } catch (Throwable e) {
                cellular = false;
            }
        } else {
            cellular = false;
        }
        link.put("cellular", cellular);
        link.put("constrained", constrained);
        link.put("relay", relay);
        link.put("via", via);
        object.put("link", link);
        object.put("caps", caps);
        QualityOverride quality = this.quality;
        JSONObject qualityJson = new JSONObject();
        try {
            Object maxBps = quality.maxBps;
            qualityJson.put("maxBps", maxBps == null ? JSONObject.NULL : maxBps);
            qualityJson.put("link", !quality.constrained ? "auto" : "constrained");
            Object codec = quality.codec;
            qualityJson.put("codec", codec == null ? JSONObject.NULL : codec);
        } catch (JSONException e) {}
        object.put("quality", qualityJson);
        // Fallback list: the trimmed, upper-cased preferred codec first unless it is a FEC codec,
        // then the sorted hardware codecs in upper case without FEC entries or duplicates, then
        // H264 and VP8 if still missing. For example no preference and hardware {h264} give [H264,
        // VP8], provided neither counts as FEC.
        if (advertise == null) {
            Set<String> encoders = codecs.encoderCodecs;
            Set<String> decoders = codecs.decoderCodecs;
            LinkedHashSet<String> all = new LinkedHashSet<>();
            CodecUtils.addUpperCase(all, encoders);
            CodecUtils.addUpperCase(all, decoders);
            String preferredCodec = this.quality.codec;
            ArrayList<String> list = new ArrayList<>();
            advertise = list;
            String preferred;
            if (preferredCodec != null && !preferredCodec.trim().isEmpty()) {
                preferred = preferredCodec.trim().toUpperCase(Locale.ROOT);
            } else {
                preferred = null;
            }
            if (preferred != null && !CodecUtils.isFecCodec(preferred)) {
                list.add(preferred);
            }
            ArrayList sortedCodecs = CodecUtils.sortedNonNull(all);
            int size = sortedCodecs.size();
            while (index < size) {
                Object item = sortedCodecs.get(index);
                index++;
                String codec = ((String) item).toUpperCase(Locale.ROOT);
                if (!CodecUtils.isFecCodec(codec) && !list.contains(codec)) {
                    list.add(codec);
                }
            }
            if (!list.contains("H264")) {
                list.add("H264");
            }
            if (!list.contains("VP8")) {
                list.add("VP8");
            }
        }
        object.put("advertise", new JSONArray(advertise));
    }

    /**
     * Before the first layout of this manager it lays everything out instead. Afterwards it only
     * re-resolves each tile's peer and track ids in videoTracks and swaps sinks where the resolved
     * track changed, so a track that arrives later attaches to its existing tile.
     */
    public final void rebindTiles() {
        TileHost host = ensureTiles();
        if (host != null) {
            if (!tilesLaidOut) {
                layoutTiles();
                return;
            }
            TileManager manager = (TileManager) host;
            for (Map.Entry entry : (Set<Map.Entry>) manager.tiles.entrySet()) {
                TileManager.TileSlot tile = (TileManager.TileSlot) entry.getValue();
                TrackInfo binding = tile.binding;
                VideoTrack previous = binding.track;
                VideoTrack track = findTrack(this, binding.peerId, binding.trackId);
                if (track != binding.track) {
                    binding.track = track;
                    TileManager.swapSink(tile, previous, track);
                }
                manager.logBind((String) entry.getKey(), binding);
            }
        }
    }

    /**
     * Marks signalling ready first, so startSession() knows to drain the queue once a session
     * exists; then hands queued messages to the session oldest first. Without a session it stops
     * and leaves the rest queued.
     */
    public final void flushSignals() {
        signalingReady = true;
        while (true) {
            ArrayDeque<JSONObject> deque = pendingSignals;
            if (deque.isEmpty()) {
                return;
            }
            CallSession session = this.session;
            if (session == null) {
                break;
            }
            session.handleMessage(deque.pollFirst());
        }
    }

    /**
     * Acts only outside a call with a media controller present: detaches the local sinks from the
     * camera track, drops every known track and the tile manager, and posts cleanup to the main
     * thread with no activity.
     */
    public final void releasePreview() {
        if (joinRequest == null) {
            WebRtcMediaController media = this.media;
            if (media != null) {
                this.media = null;
                VideoTrack cameraTrack = media.localVideoTrack;
                if (cameraTrack != null) {
                    ArrayList<VideoSink> sinks = localSinks;
                    int size = sinks.size();
                    int index = 0;
                    while (index < size) {
                        VideoSink sink = sinks.get(index);
                        index++;
                        try {
                            cameraTrack.removeSink(sink);
                        } catch (Exception e) {}
                    }
                }
                videoTracks.clear();
                TileManager manager = tiles;
                tiles = null;
                tilesLaidOut = false;
                tilesActivity = new WeakReference<>(null);
                main.post(new CallCleanupRunnable(this, manager, null, media));
                return;
            }
        }
    }

    /**
     * Requests stats from every peer, or only from the one whose id matches when peerId is set,
     * passing force to each PeerBinding. It works on a copy of the peer list and does nothing
     * without a session.
     */
    public final void refreshPeers(String peerId, boolean force) {
        if (session != null) {
            ArrayList<CallEndpoint> list = new ArrayList<>(peers.values());
            int size = list.size();
            int index = 0;
            while (index < size) {
                CallEndpoint peer = list.get(index);
                index++;
                if (peerId != null && !peerId.equals(peer.getPeerId())) {
                    continue;
                }
                peer.requestStats(new PeerBinding(this, peer, force));
            }
        }
    }

    /**
     * Takes the pending call and cancels the timeout before anything else, so the call is
     * completed at most once even if both the timeout and a result arrive. A track id resolves the
     * call; otherwise it is rejected with error as both message and code.
     */
    public final void finishScreenRequest(String screenTrackId, String error) {
        CallHolder holder = this.pendingScreenCall;
        this.pendingScreenCall = null;
        backgroundQueue.remove(screenShareTimeout);
        if (holder == null) {
            return;
        }
        PluginCall call = holder.call;
        if (screenTrackId != null) {
            JSObject object = NativeCallPlugin.okResult();
            object.put("screenTrackId", screenTrackId);
            call.resolve(object);
            return;
        }
        call.reject(error, error);
    }

    /**
     * Runs once per call: it needs no session yet, a joinRequest and myId. Local tracks are made
     * first, with video only when media is video, and the mic follows micWanted, so the session
     * starts with the right local media; failures here are logged and the session is still
     * created.
     */
    public final void startSession() {
        if (this.session == null) {
            JoinRequest request = this.joinRequest;
            if (request != null && myId != null) {
                WebRtcMediaController media = this.media;
                if (media != null) {
                    try {
                        String pid = this.myPid;
                        boolean video = "video".equals(request.media);
                        media.ensureLocalTracks(pid, video);
                        boolean wanted = this.micWanted;
                        MediaStreamTrack audioTrack = media.audioTrack;
                        if (audioTrack != null) {
                            audioTrack.setEnabled(wanted);
                        }
                    } catch (Throwable e) {
                        Log.w("NativeCall", "ensureLocal at hello: " + e);
                    }
                }
                // The session reports phase changes to a new SessionListener and sends through the
                // current signalSocket.
                this.session = new CallSession(myId, deviceId, request.convId, request.callId, request.media,
                        new SessionListener(), new CallRef(this), signalSocket, clock);
                WebRtcMediaController current = this.media;
                // Without media, the mic flag comes from micWanted and the camera counts as off;
                // screen share always starts off.
                this.session.setLocalMedia(current != null ? current.isAudioEnabled() : this.micWanted,
                        current != null && current.cameraStarted, false, null);
                startForegroundService();
                String callId = request.callId;
                Context appContext = platform.appContext;
                if (appContext != null) {
                    CallNotifier.cancelRing(appContext, callId);
                }
                CallSession session = this.session;
                boolean accept = request.accept;
                // A fresh session in phase 1 moves to joining (2); call_accept is sent only when
                // the request was an accept, and the listener then republishes state.
                if (session.state == 1) {
                    session.state = 2;
                    if (accept) {
                        session.send(session.newCallMessage("call_accept"));
                    }
                    session.observer.onStateChanged();
                }
                // Signals that arrived before this session existed are fed in now.
                if (signalingReady) {
                    flushSignals();
                }
                updateCamera();
                publishState();
            }
        }
    }

    /**
     * Does nothing unless previewing. During a call only the preview flags are cleared and the
     * media stays for the call; outside a call the media is released, a preview event is emitted
     * and telemetry resets.
     */
    public final void stopPreview() {
        if (previewOn) {
            clearPreview();
            if (joinRequest == null) {
                logEvent("preview_stop", null);
                releasePreview();
                emitPreview();
                diag.reset();
                return;
            }
        }
    }

    public final void stopScreenShare(String reason) {
        WebRtcMediaController media = this.media;
        if (media == null) {
            finishScreenRequest(null, "no_session");
            return;
        }
        VideoTrack screenTrack = media.screenVideoTrack;
        if (screenTrack != null) {
            // The local screen track leaves videoTracks and screenSizeSink, is released on the
            // main thread, and is removed from each peer, which gets a renegotiation retry at
            // attempt 0 four seconds later.
            videoTracks.remove(myPid + "/" + screenTrack.id());
            try {
                screenTrack.removeSink(screenSizeSink);
            } catch (Exception e) {}
            main.post(new ScreenTrackReleaseTask(this, 2, screenTrack));
            for (CallEndpoint peer : peers.values()) {
                peer.removeLocalTrack(screenTrack);
                scheduleOfferRetry(peer, 0);
            }
            media.releaseScreenCapture();
            logEvent("screen_stop reason=".concat(reason), null);
        }
        // Runs even when no screen track existed, so a pending screen request is rejected as
        // cancelled.
        finishScreenRequest(null, "cancelled");
        platform.stopScreenCast();
        // Camera restore: if screen sharing paused the camera and it was not changed meanwhile,
        // camWanted goes back on. For example camera on, share starts and pauses it, share stops:
        // the camera resumes.
        if (!camChangedDuringScreen && camPausedByScreen) {
            camPausedByScreen = false;
            camWanted = true;
        }
        camChangedDuringScreen = false;
        updateCamera();
        publishLocalMedia();
        publishState();
    }

    /**
     * Returns the existing manager, or makes one only when media, a live activity and a live
     * WebView all exist; a new manager starts not laid out and remembers its activity so that
     * activity's destroy can drop it.
     */
    public final TileHost ensureTiles() {
        TileManager existing = tiles;
        if (existing != null) {
            return existing;
        }
        WebRtcMediaController media = this.media;
        if (media != null) {
            Activity activity = activityRef.get();
            WebView view = webViewRef.get();
            TileManager manager;
            if (activity != null && view != null) {
                manager = new TileManager(activity, view, media.eglBase.getEglBaseContext());
            } else {
                manager = null;
            }
            if (manager != null) {
                manager.diagSink = new CallLogConsumer(this);
                tiles = manager;
                tilesLaidOut = false;
                tilesActivity = new WeakReference<>(activity);
                return manager;
            }
        }
        return null;
    }

    /**
     * Pushes the current mic, camera and screen state to the session; needs both a session and
     * media.
     */
    public final void publishLocalMedia() {
        WebRtcMediaController media = this.media;
        CallSession session = this.session;
        if (session != null && media != null) {
            MediaStreamTrack screenTrack = media.screenVideoTrack;
            session.setLocalMedia(media.isAudioEnabled(), media.cameraStarted, screenTrack != null,
                    screenTrack != null ? screenTrack.id() : null);
        }
    }

    /**
     * Decides whether the camera should capture and starts or stops it. Capture needs a local
     * video track, a visible app (MainActivity started or the incoming-call screen shown) and a
     * wish: camWanted with a session during a call, previewOn otherwise. It then registers the
     * local track, publishes state and posts a TileRebindTask.
     */
    public final void updateCamera() {
        WebRtcMediaController rtcMedia = this.media;
        if (rtcMedia == null) {
            return;
        }
        int visible;
        if (!foreground && !ringingVisible) {
            visible = 0;
        } else {
            visible = 1;
        }
        boolean wanted;
        if (joinRequest != null) {
            if (session != null && camWanted) {
                wanted = true;
            } else {
                wanted = false;
            }
        } else {
            wanted = previewOn;
        }
        int capture;
        if (rtcMedia.localVideoTrack != null && visible != 0 && wanted) {
            capture = 1;
        } else {
            capture = 0;
        }
        // Logs camera_deferred only when the line changed and either the app is hidden or a
        // deferral was logged before; wanted while in background logs visible=0, and coming to the
        // front afterwards logs visible=1.
        if (wanted) {
            String line = androidx.datastore.preferences.protobuf.StringBuilders.ofInt(visible, "camera_deferred visible=", " fg=")
                    .append(foreground ? 1 : 0).append(" ring=").append(ringingVisible ? 1 : 0).toString();
            if (!line.equals(lastCameraLog) && (visible == 0 || lastCameraLog != null)) {
                lastCameraLog = line;
                logEvent(line, null);
            }
        } else {
            lastCameraLog = null;
        }
        boolean wasOn = rtcMedia.cameraStarted;
        done: {
            if (capture != 0 && !wasOn) {
                failed: {
                    // Lens choice, made once per controller: the first front-facing camera, else
                    // the first camera, else none. Enumerator errors count as no camera.
                    if (rtcMedia.localVideoTrack != null && rtcMedia.videoSource != null) {
                        if (rtcMedia.cameraId == null) {
                            String lens;
                            found: {
                                try {
                                    Camera2Enumerator enumerator = rtcMedia.getCameraEnumerator();
                                    if (enumerator != null) {
                                        String[] deviceNames = enumerator.getDeviceNames();
                                        int length = deviceNames.length;
                                        for (int index = 0; index < length; index++) {
                                            lens = deviceNames[index];
                                            if (enumerator.isFrontFacing(lens)) {
                                                break found;
                                            }
                                        }
                                        if (deviceNames.length > 0) {
                                            lens = deviceNames[0];
                                        } else {
                                            lens = null;
                                        }
                                    } else {
                                        lens = null;
                                    }
                                } catch (Exception e) {
                                    lens = null;
                                }
                            }
                            rtcMedia.cameraId = lens;
                        }
                        if (rtcMedia.cameraId != null) {
                            if (!rtcMedia.cameraStarted) {
                                long currentTimeMillis = System.currentTimeMillis();
                                rtcMedia.cameraStartAt = currentTimeMillis;
                                rtcMedia.firstFrameLogged = false;
                                try {
                                    // The capturer, its texture helper and the tracking observer
                                    // are made only on the first start; later starts reuse them.
                                    if (rtcMedia.cameraCapturer == null) {
                                        Camera2Enumerator enumerator = rtcMedia.getCameraEnumerator();
                                        if (enumerator == null) {
                                            rtcMedia.logCameraStart("no_camera2", currentTimeMillis);
                                            break failed;
                                        }
                                        if ((rtcMedia.cameraCapturer = enumerator.createCapturer(rtcMedia.cameraId,
                                                new CameraEventLogger())) == null) {
                                            rtcMedia.logCameraStart("no_capturer", currentTimeMillis);
                                            break failed;
                                        }
                                        rtcMedia.surfaceTextureHelper = SurfaceTextureHelper.create("gv-cam",
                                                rtcMedia.eglBase.getEglBaseContext());
                                        CapturerObserver capturerObserver = rtcMedia.videoSource.getCapturerObserver();
                                        rtcMedia.cameraCapturer.initialize(rtcMedia.surfaceTextureHelper, rtcMedia.appContext,
                                                new TrackingObserver(rtcMedia, capturerObserver));
                                    }
                                    // Always requests 1920x1080 at 30 fps; any exception marks the
                                    // camera as not started and takes the failure path.
                                    rtcMedia.cameraCapturer.startCapture(1920, 1080, 30);
                                    rtcMedia.cameraStarted = true;
                                    rtcMedia.localVideoTrack.setEnabled(true);
                                    rtcMedia.emitDiag("camera_start ok=1 err=- fmt=1920x1080@30 lens=" + rtcMedia.getCameraFacing()
                                            + " t=" + (System.currentTimeMillis() - currentTimeMillis));
                                } catch (Exception e) {
                                    Log.w("WebRTCMedia", "startCamera " + rtcMedia.cameraId + ": " + e);
                                    rtcMedia.cameraStarted = false;
                                    rtcMedia.logCameraStart(e.getClass().getSimpleName(), currentTimeMillis);
                                    break failed;
                                }
                            }
                            // The format line is logged once per process; a null or throwing
                            // describeCameraFormats() leaves it for a later start.
                            if (!cameraFpsLogged) {
                                String fps;
                                try {
                                    fps = rtcMedia.describeCameraFormats();
                                    if (fps == null) {
                                        break done;
                                    }
                                } catch (Throwable e) {
                                    break done;
                                }
                                cameraFpsLogged = true;
                                logEvent("camfps ".concat(fps), null);
                            }
                            break done;
                        }
                        rtcMedia.logCameraStart("no_lens", 0L);
                    } else {
                        rtcMedia.logCameraStart("no_track", 0L);
                    }
                }
                // Failure path: in preview the preview fails and releases the media; in a call an
                // error is emitted and camWanted is cleared, so the next update does not try the
                // camera again by itself.
                logEvent("camera unavailable", null);
                if (joinRequest == null) {
                    previewFailed();
                    return;
                }
                emitError("media_unavailable");
                camWanted = false;
            } else if (capture == 0 && wasOn) {
                rtcMedia.stopCamera();
            }
        }
        String pid;
        // The local track is keyed under myPid in a call and under previewId in preview, so tiles
        // find it the same way as a remote track.
        if (joinRequest != null) {
            pid = this.myPid;
        } else {
            pid = previewId;
        }
        if (rtcMedia.localVideoTrack != null && pid != null) {
            videoTracks.put(pid + "/" + rtcMedia.localVideoTrack.id(), rtcMedia.localVideoTrack);
        }
        if (joinRequest == null) {
            if (previewOn) {
                emitPreview();
            }
        } else {
            publishLocalMedia();
        }
        main.post(new TileRebindTask(this, 2));
    }

    /**
     * Applies tileLayout to native tiles. For each spec with a non-empty key it creates or
     * recreates the tile in the requested layer, sizes it in window pixels, sets corner radius,
     * crop, zoom, scaling and mirroring, and binds the track; then tiles missing from the layout
     * are removed. Without a manager or a layout nothing happens.
     */
    public final void layoutTiles() {
        TileHost host = ensureTiles();
        JSONArray layout = tileLayout;
        if (host != null && layout != null) {
            TileManager manager = (TileManager) host;
            float density = manager.webView.getResources().getDisplayMetrics().density;
            for (int i = 0; i < layout.length(); i++) {
                JSONObject object = layout.optJSONObject(i);
                if (object != null) {
                    String key = object.optString("key", "");
                    if (!key.isEmpty()) {
                        // Any layer value other than above means behind.
                        String layer = "above";
                        if (!"above".equals(object.optString("layer"))) {
                            layer = "behind";
                        }
                        TileManager.TileSlot tile = (TileManager.TileSlot) manager.tiles.get(key);
                        TileManager.TileSlot created = null;
                        // A tile that changes layer is removed and built anew, because the two
                        // layers use different renderer views.
                        if (tile != null && !tile.layerName.equals(layer)) {
                            manager.removeTile(key);
                            tile = null;
                        }
                        if (tile == null) {
                            EglBase.Context eglContext = manager.eglContext;
                            Activity activity = manager.activity;
                            ViewGroup group = manager.ensureLayer(layer);
                            create: {
                                if (group != null) {
                                    created = new TileManager.TileSlot();
                                    created.layerName = layer;
                                    (created.container = new FrameLayout(activity)).setClickable(false);
                                    created.container.setFocusable(false);
                                    created.container.setBackgroundColor(Color.BLACK);
                                    created.container.setClipToOutline(true);
                                    try {
                                        // behind uses a SurfaceViewRenderer; above uses a
                                        // texture-based TileView with its own EglRenderer, whose
                                        // EGL surface is made now only if the texture already
                                        // exists. A renderer that fails to init skips this spec.
                                        if ("behind".equals(layer)) {
                                            SurfaceViewRenderer renderer = new SurfaceViewRenderer(activity);
                                            renderer.init(eglContext, null);
                                            renderer.setEnableHardwareScaler(false);
                                            renderer.setZOrderMediaOverlay(false);
                                            created.renderView = renderer;
                                            created.pendingCropper = new TileManager.FrameCropper(renderer);
                                        } else {
                                            TileManager.TileView textureRenderer =
                                                    new TileManager.TileView(activity);
                                            EglRenderer eglRenderer = textureRenderer.renderer;
                                            eglRenderer.init(eglContext, EglBase.CONFIG_PLAIN, new GlRectDrawer());
                                            textureRenderer.setSurfaceTextureListener(textureRenderer);
                                            SurfaceTexture surfaceTexture = textureRenderer.getSurfaceTexture();
                                            if (surfaceTexture != null) {
                                                eglRenderer.createEglSurface(surfaceTexture);
                                            }
                                            created.renderView = textureRenderer;
                                            created.pendingCropper = new TileManager.FrameCropper(textureRenderer);
                                        }
                                        created.sink = created.pendingCropper;
                                    } catch (Exception e) {
                                        cn.jpush.android.ab.g.c("renderer init: ", "VideoTiles", e);
                                        created = null;
                                        break create;
                                    }
                                    created.container.addView(created.renderView);
                                    // Tiles start at 1x1; the real size is set below.
                                    group.addView(created.container, new FrameLayout.LayoutParams(1, 1));
                                    manager.tiles.put(key, created);
                                }
                            }
                            if (created == null) {
                                continue;
                            }
                            tile = created;
                        }
                        View container = manager.ensureLayer(tile.layerName);
                        int[] webViewLocation = new int[2];
                        int[] containerLocation = new int[2];
                        manager.webView.getLocationInWindow(webViewLocation);
                        if (container != null) {
                            container.getLocationInWindow(containerLocation);
                        }
                        int[] box = new int[4];
                        // The offsets convert from WebView to layer coordinates. With density 2, x
                        // 100, the WebView at window x 0 and the layer at 0, left is 200; w 0
                        // gives width 1, since sizes are at least one pixel.
                        int offsetX = webViewLocation[0] - containerLocation[0];
                        int offsetY = webViewLocation[1] - containerLocation[1];
                        box[0] = Math.round((float) object.optDouble("x", 0.0) * density) + offsetX;
                        box[1] = Math.round((float) object.optDouble("y", 0.0) * density) + offsetY;
                        box[2] = Math.max(1, Math.round((float) object.optDouble("w", 0.0) * density));
                        box[3] = Math.max(1, Math.round((float) object.optDouble("h", 0.0) * density));
                        int left = box[0];
                        int top = box[1];
                        int width = box[2];
                        int height = box[3];
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tile.container.getLayoutParams();
                        int changed = 1;
                        // Layout params change only when size or position differ, avoiding a
                        // relayout for an unchanged spec.
                        if (layoutParams.width != width || layoutParams.height != height
                                || layoutParams.leftMargin != left || layoutParams.topMargin != top) {
                            layoutParams.width = width;
                            layoutParams.height = height;
                            layoutParams.leftMargin = left;
                            layoutParams.topMargin = top;
                            tile.container.setLayoutParams(layoutParams);
                        }
                        // radius is in page units times density; the outline is replaced only when
                        // the value changes.
                        float radius = (float) object.optDouble("radius", 0.0) * density;
                        if (radius != tile.radius) {
                            tile.radius = radius;
                            tile.container.setOutlineProvider(new RoundedOutline(radius));
                            tile.container.invalidateOutline();
                        }
                        float zoom = (float) object.optDouble("zoom", 1.0);
                        float[] zoomParams;
                        // A zoom above 1.001 uses zoom with zx and zy times density; otherwise the
                        // identity {1, 0, 0} applies and the pan is ignored.
                        if (!(zoom > 1.001F)) {
                            zoomParams = new float[]{1.0F, 0.0F, 0.0F};
                        } else {
                            zoomParams = new float[]{zoom, (float) object.optDouble("zx", 0.0) * density,
                                    (float) object.optDouble("zy", 0.0) * density};
                        }
                        int zoomed = zoomParams[0] > 1.001F ? 1 : 0;
                        String fit = "contain";
                        if (!"contain".equals(object.optString("fit"))) {
                            fit = "cover";
                        }
                        boolean cover = "cover".equals(fit);
                        boolean mirror = object.optBoolean("mirror", false);
                        TileManager.FrameCropper transform = tile.pendingCropper;
                        if (transform != null) {
                            float widthF = width;
                            float heightF = height;
                            float zoomF = zoomParams[0];
                            float zoomX = zoomParams[1];
                            float zoomY = zoomParams[2];
                            // changed drops to 0 only when every cropper setting already matches;
                            // the settings are stored either way.
                            if (widthF == transform.viewWidth && heightF == transform.viewHeight && cover == transform.fill
                                    && zoomF == transform.zoom && zoomX == transform.panX
                                    && zoomY == transform.panY && mirror == transform.mirrored) {
                                changed = 0;
                            }
                            transform.viewWidth = widthF;
                            transform.viewHeight = heightF;
                            transform.fill = cover;
                            transform.zoom = zoomF;
                            transform.panX = zoomX;
                            transform.panY = zoomY;
                            transform.mirrored = mirror;
                            if (changed != 0) {
                                // Re-render the last frame so the new transform shows at once.
                                VideoFrame lastFrame;
                                // The frame is retained under the cropper's lock so it stays valid
                                // between the read and cropFrame(), and it is released in finally
                                // even if cropping throws.
                                synchronized (transform) {
                                    lastFrame = transform.pendingFrame;
                                    if (lastFrame != null) {
                                        lastFrame.retain();
                                    }
                                }
                                if (lastFrame != null) {
                                    try {
                                        transform.cropFrame(lastFrame);
                                    } finally {
                                        lastFrame.release();
                                    }
                                }
                            }
                        }
                        // A zoomed tile renders with contain scaling on the view; otherwise fit
                        // chooses between aspect fill and aspect fit. The view's scaling is
                        // touched only when the chosen value changed.
                        String scaling;
                        if (zoomed != 0) {
                            scaling = "contain";
                        } else {
                            scaling = "contain";
                            if (!"contain".equals(object.optString("fit"))) {
                                scaling = "cover";
                            }
                        }
                        if (!scaling.equals(tile.fit)) {
                            tile.fit = scaling;
                            RendererCommon.ScalingType type;
                            if ("cover".equals(scaling)) {
                                type = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
                            } else {
                                type = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                            }
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT);
                            tile.renderView.setLayoutParams(params);
                            View view = tile.renderView;
                            if (view instanceof SurfaceViewRenderer) {
                                ((SurfaceViewRenderer) view).setScalingType(type);
                            } else {
                                TileManager.TileView textureRenderer = (TileManager.TileView) view;
                                textureRenderer.layout.setScalingType(type);
                                textureRenderer.requestLayout();
                            }
                        }
                        if (mirror != tile.mirror) {
                            tile.mirror = mirror;
                            View view = tile.renderView;
                            if (view instanceof SurfaceViewRenderer) {
                                ((SurfaceViewRenderer) view).setMirror(mirror);
                            } else {
                                ((TileManager.TileView) view).renderer.setMirror(mirror);
                            }
                        }
                        // Missing ids become empty strings; the sink is swapped only when the
                        // resolved track differs from the bound one.
                        String peerId = object.optString("peer", "");
                        String trackId = object.optString("track", "");
                        VideoTrack previous = tile.binding.track;
                        VideoTrack track = findTrack(this, peerId, trackId);
                        TrackInfo binding = tile.binding;
                        binding.peerId = peerId;
                        binding.trackId = trackId;
                        if (track != binding.track) {
                            binding.track = track;
                            TileManager.swapSink(tile, previous, track);
                        }
                        Log.i("VideoTiles",
                                cn.jiguang.ab.s_2.b("tile ", key, " layer=", layer, " box=").append(object.optInt("x"))
                                .append(",").append(object.optInt("y")).append(" ").append(object.optInt("w"))
                                .append("x").append(object.optInt("h")).append(" view=").append(tile.renderView.getWidth())
                                .append("x").append(tile.renderView.getHeight()).toString());
                        manager.logBind(key, tile.binding);
                    }
                }
            }
            // Tiles whose keys no longer appear in the layout are removed after all specs are
            // applied.
            HashSet<String> existing = new HashSet<>(manager.tiles.keySet());
            Set<String> wantedKeys = new LinkedHashSet<>();
            for (int i = 0; i < layout.length(); i++) {
                JSONObject object = layout.optJSONObject(i);
                if (object != null) {
                    String key = object.optString("key", "");
                    if (!key.isEmpty()) {
                        wantedKeys.add(key);
                    }
                }
            }
            HashSet<String> stale = new HashSet<>();
            for (String key : existing) {
                if (!wantedKeys.contains(key)) {
                    stale.add(key);
                }
            }
            for (String key : stale) {
                manager.removeTile(key);
            }
            // Once per layout, after every tile: empty layers go and the page background follows.
            manager.removeEmptyLayers();
            manager.updateBackground();
            tilesLaidOut = true;
        }
    }

    /**
     * Posts a renegotiation retry 4 s later for attempts 0, 1 and 2; attempt 3 or higher posts
     * nothing.
     */
    public final void scheduleOfferRetry(CallEndpoint peer, int attempt) {
        if (attempt >= 3) {
            return;
        }
        OfferRetryRunnable retry = new OfferRetryRunnable(this, peer, attempt);
        backgroundQueue.postDelayed(retry, 4000L);
    }

    /**
     * Keeps the application context, fills platform.appContext if empty, and registers the
     * lifecycle callbacks once; synchronized on the engine, so concurrent attach() calls still
     * register them at most once.
     */
    public final synchronized void attach(Context ctx) {
        if (context == null) {
            context = ctx.getApplicationContext();
        }
        if (platform.appContext == null && context != null) {
            platform.appContext = context.getApplicationContext();
        }
        if (!lifecycleRegistered) {
            Context application = context;
            if (application instanceof Application) {
                lifecycleRegistered = true;
                ((Application) application).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    // When a MainActivity is destroyed, tiles and references are dropped only if
                    // they belong to that activity, so a newer activity's views survive the old
                    // one's destroy.
                    @Override
                    public final void onActivityDestroyed(Activity activity) {
                        if (activity instanceof MainActivity) {
                            CallEngine engine = CallEngine.this;
                            if (engine.tilesActivity.get() == activity) {
                                TileManager manager = engine.tiles;
                                engine.tiles = null;
                                engine.tilesLaidOut = false;
                                engine.tilesActivity = new WeakReference<>(null);
                                if (manager != null) {
                                    engine.main.post(new androidx.activity.CallEventRunnable(manager, 5));
                                }
                            }
                            if (engine.activityRef.get() == activity) {
                                engine.activityRef = new WeakReference<>(null);
                            }
                            if (engine.webViewOwnerRef.get() == activity) {
                                engine.webViewRef = new WeakReference<>(null);
                                engine.webViewOwnerRef = new WeakReference<>(null);
                            }
                        }
                    }

                    // IncomingCallActivity only sets ringingVisible and posts a LocalActionTask.
                    // MainActivity is recorded, marks the app foreground and posts a
                    // CallStateTask; with a pending call id it also posts a VolumeStreamRunnable
                    // to the main thread.
                    @Override
                    public final void onActivityStarted(Activity activity) {
                        CallEngine engine = CallEngine.this;
                        if (activity instanceof IncomingCallActivity) {
                            engine.ringingVisible = true;
                            engine.backgroundQueue.post(new LocalActionTask(engine, 2));
                            return;
                        }
                        if (!(activity instanceof MainActivity)) {
                            return;
                        }
                        engine.activityRef = new WeakReference<>(activity);
                        engine.foreground = true;
                        if (engine.pendingCallId != null) {
                            engine.main.post(new VolumeStreamRunnable(engine, true));
                        }
                        engine.backgroundQueue.post(new CallStateTask(0, engine, true));
                    }

                    // Mirrors the start callback: it clears ringingVisible or foreground and posts
                    // the matching task.
                    @Override
                    public final void onActivityStopped(Activity activity) {
                        CallEngine engine = CallEngine.this;
                        if (activity instanceof IncomingCallActivity) {
                            engine.ringingVisible = false;
                            engine.backgroundQueue.post(new LocalActionTask(engine, 2));
                            return;
                        }
                        if (!(activity instanceof MainActivity)) {
                            return;
                        }
                        engine.foreground = false;
                        engine.backgroundQueue.post(new CallStateTask(0, engine, false));
                    }

                    @Override
                    public final void onActivityCreated(Activity activity, Bundle bundle) {}

                    @Override
                    public final void onActivityPaused(Activity activity) {}

                    @Override
                    public final void onActivityResumed(Activity activity) {}

                    @Override
                    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
                });
            }
        }
    }

    /**
     * Builds one audio_probe line for logging. Mode, focus and route fall back to - and the mic to
     * 0 when media is missing or reading fails; senders print as kind:direction joined by commas,
     * or - when there are none. app is active in front, inactive while only the ringing screen
     * shows, bg otherwise.
     */
    public final String audioProbe(String source, CallEndpoint peer) {
        WebRtcMediaController rtcMedia = this.media;
        String appState = foreground ? "active" : ringingVisible ? "inactive" : "bg";
        List<CallEndpoint.SenderInfo> senders = null;
        int count = 0;
        int mode = -1;
        String route = null;
        int mic = 0;
        int focus = -1;
        if (rtcMedia != null) {
            try {
                int currentMode = -1;
                try {
                    currentMode = rtcMedia.audioManager.getMode();
                } catch (Exception e) {}
                mode = currentMode;
                try {
                    // Focus counts as held only with an active audio session and an audio focus
                    // request.
                    if (rtcMedia.audioSessionActive && rtcMedia.audioFocusRequest != null) {
                        focus = 1;
                    } else {
                        focus = 0;
                    }
                    route = rtcMedia.getCurrentAudioRoute();
                    mic = rtcMedia.isAudioEnabled() ? 1 : 0;
                } catch (Throwable e) {}
            } catch (Throwable e) {}
        }
        if (peer != null) {
            try {
                senders = peer.getSenders();
            } catch (Throwable e) {
                senders = Collections.EMPTY_LIST;
            }
        }
        StringBuilder builder = cn.jiguang.ab.s_2.b("audio_probe src=", source, " app=", appState, " mode=");
        builder.append(mode < 0 ? "-" : String.valueOf(mode));
        builder.append(" route=");
        builder.append(route == null || route.isEmpty() ? "-" : route);
        builder.append(" focus=");
        builder.append(focus >= 0 ? String.valueOf(focus) : "-");
        builder.append(" adm_play=- adm_rec=- mic=");
        builder.append(mic);
        builder.append(" senders=");
        if (senders != null && !senders.isEmpty()) {
            for (CallEndpoint.SenderInfo sender : senders) {
                int next = count + 1;
                if (count > 0) {
                    builder.append(',');
                }
                builder.append(sender.kind);
                builder.append(':');
                builder.append(sender.direction);
                count = next;
            }
        } else {
            builder.append('-');
        }
        return builder.toString();
    }

    /** Logs a line and reports it, at most 120 reports per call. */
    public final void logEvent(String line, JSONObject extra) {
        Log.i("NativeCall", line);
        // The budget check and increment happen under the engine lock, so concurrent loggers
        // cannot pass 120 reports; the logcat line above is written even when over budget.
        synchronized (this) {
            int count = diagCount;
            if (count >= 120) {
                return;
            }
            count++;
            diagCount = count;
        }
        report(line, extra);
    }

    public final void logAllSenders() {
        if (session != null) {
            ArrayList<String> list = new ArrayList<>(peers.keySet());
            int size = list.size();
            int index = 0;
            while (index < size) {
                String peerId = list.get(index);
                index++;
                logSenders(peerId);
            }
        }
    }

    public final void logSenders(String peerId) {
        CallEndpoint peer = peers.get(peerId);
        if (peer != null) {
            List<CallEndpoint.SenderInfo> senders;
            try {
                senders = peer.getSenders();
            } catch (Throwable e) {
                senders = Collections.EMPTY_LIST;
            }
            for (CallEndpoint.SenderInfo sender : senders) {
                logEvent(androidx.datastore.preferences.protobuf.StringBuilders.of("sender peer=", peerId, " kind=").append(sender.kind)
                        .append(" enabled=").append(sender.enabled ? 1 : 0).append(" dir=").append(sender.direction)
                        .append(" active=").append(sender.active ? 1 : 0).toString(), null);
            }
        }
    }

    /**
     * Sends one telemetry event on a new thread. The base URL comes from apiBase or, before that
     * is known, from the gravity_call_diag preferences; with no base or no app context nothing is
     * sent.
     */
    public final void report(String line, JSONObject extra) {
        Log.i("NativeCall", line);
        String base = this.apiBase;
        if (base == null) {
            Context appContext = platform.appContext;
            if (appContext == null) {
                base = null;
            } else {
                base = appContext.getSharedPreferences("gravity_call_diag", 0).getString("base", null);
            }
        }
        if (base != null) {
            String authToken = this.token;
            CallTelemetry diagSession = diag;
            long currentTimeMillis = System.currentTimeMillis();
            CallTelemetry.LogEvent event;
            // Under the telemetry lock, seq grows by one and elapsed is the time since lastTimeMs
            // floored at 0, or 0 when lastTimeMs is negative. The level is error for
            // call_connect_failed, warn when the first token matches the failure pattern, info
            // otherwise.
            synchronized (diagSession) {
                diagSession.seq++;
                long startedAt = diagSession.lastTimeMs;
                long elapsed = startedAt >= 0L ? Math.max(0L, currentTimeMillis - startedAt) : 0L;
                String eventName = CallTelemetry.firstToken(line);
                event = new CallTelemetry.LogEvent(diagSession.callId, diagSession.conversationId, diagSession.pid,
                        diagSession.attemptId, diagSession.seq, elapsed, eventName,
                        "call_connect_failed".equals(eventName) ? "error"
                        : eventName != null && CallTelemetry.FAILURE_EVENT_PATTERN.matcher(eventName).find() ? "warn" : "info",
                        extra);
            }
            Context appContext = platform.appContext;
            if (appContext != null) {
                String url = base.concat("/api/v1/telemetry/client-error");
                String version = "";
                try {
                    PackageInfo packageInfo = appContext.getPackageManager()
                            .getPackageInfo(appContext.getPackageName(), 0);
                    version = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
                } catch (Exception e) {}
                // The version is versionName (versionCode), or empty when the lookup fails.
                new Thread(new CallReportPoster(url, line, version, authToken, event), "gravity-diag").start();
                return;
            }
        }
    }

    /** Sends an event to the plugin; without one, keeps "ended" and "error" events for later. */
    public final void emit(String name, JSONObject data) {
        EventSink sink = plugin;
        if (sink != null) {
            sink.emit(name, data);
            return;
        }
        // Without a plugin, only ended and error events are kept.
        if (!"ended".equals(name) && !"error".equals(name)) {
            return;
        }
        synchronized (pendingEvents) {
            trim: {
                // At 16 entries the oldest event that is not ended is removed; if all 16 are
                // ended, the oldest one goes. So [ended, error, ...] loses the error and keeps the
                // end notice.
                if (pendingEvents.size() >= 16) {
                    Iterator<Object[]> iterator = pendingEvents.iterator();
                    do {
                        if (!iterator.hasNext()) {
                            pendingEvents.pollFirst();
                            break trim;
                        }
                    } while ("ended".equals(iterator.next()[0]));
                    iterator.remove();
                }
            }
            pendingEvents.addLast(new Object[]{name, data});
        }
    }

    /**
     * The data holds reason and, when known, callId.
     */
    public final void emitEnded(String reason, String callId) {
        JSONObject object = new JSONObject();
        try {
            object.put("reason", reason);
            if (callId != null) {
                object.put("callId", callId);
            }
        } catch (JSONException e) {}
        emit("ended", object);
    }

    public final void emitError(String code) {
        JSONObject object = new JSONObject();
        try {
            object.put("code", code);
        } catch (JSONException e) {}
        emit("error", object);
    }

    /**
     * Preview events drop the ok flag; state is republished only outside a call, where
     * publishState() builds from the preview rather than a session.
     */
    public final void emitPreview() {
        JSONObject object = previewState(previewOn);
        object.remove("ok");
        emit("preview", object);
        if (joinRequest == null) {
            publishState();
        }
    }

    /**
     * Builds and emits the full state snapshot. Without a session it is the idle state, marked
     * joining with ids from joinRequest when one exists. With a session, phases 1 to 6 map to
     * idle, joining, waiting, connecting, active and ended, and any other value throws a
     * NullPointerException via throw null.
     */
    public final void publishState() {
        CallSession session = this.session;
        if (session == null) {
            JSONObject object;
            if (joinRequest == null) {
                object = idleState();
            } else {
                object = idleState();
                try {
                    object.put("phase", "joining");
                    object.put("convId", joinRequest.convId);
                    object.put("callId", joinRequest.callId);
                    Object mediaKind = joinRequest.media;
                    object.put("media", mediaKind == null ? JSONObject.NULL : mediaKind);
                } catch (JSONException e) {}
            }
            lastState = object;
            emit("state", object);
            return;
        }
        JSONObject object = new JSONObject();
        String phase;
        switch (session.state) {
            case 1:
                phase = "idle";
                break;
            case 2:
                phase = "joining";
                break;
            case 3:
                phase = "waiting";
                break;
            case 4:
                phase = "connecting";
                break;
            case 5:
                phase = "active";
                break;
            case 6:
                phase = "ended";
                break;
            default:
                throw null;
        }
        try {
            object.put("phase", phase);
        } catch (JSONException e) {}
        String conversationId = session.conversationId;
        try {
            object.put("convId", conversationId);
        } catch (JSONException e) {}
        String callId = session.callId;
        try {
            object.put("callId", callId);
        } catch (JSONException e) {}
        Object mediaKind = session.media;
        Object mediaValue = mediaKind == null ? JSONObject.NULL : mediaKind;
        try {
            object.put("media", mediaValue);
        } catch (JSONException e) {}
        Object sessionPid = session.selfParticipant;
        Object pidValue = sessionPid == null ? JSONObject.NULL : sessionPid;
        try {
            object.put("myPid", pidValue);
        } catch (JSONException e) {}
        JSONArray participants = new JSONArray(session.participants);
        try {
            object.put("participants", participants);
        } catch (JSONException e) {}
        JSONObject peerStates = new JSONObject();
        for (Map.Entry entry : (Set<Map.Entry>) session.peerStates.entrySet()) {
            String key = (String) entry.getKey();
            String state = ((CallSession.PeerState) entry.getValue()).value;
            try {
                peerStates.put(key, state);
            } catch (JSONException e) {}
        }
        try {
            object.put("peerStates", peerStates);
        } catch (JSONException e) {}
        JSONObject peerMedia = new JSONObject();
        for (Map.Entry entry : (Set<Map.Entry>) session.peerMedia.entrySet()) {
            String key = (String) entry.getKey();
            PeerMediaState value = (PeerMediaState) entry.getValue();
            JSONObject mediaJson = new JSONObject();
            try {
                mediaJson.put("mic", value.mic);
                mediaJson.put("cam", value.cam);
                mediaJson.put("screen", value.screen);
                Object screenTrack = value.screenTrack;
                if (screenTrack == null) {
                    screenTrack = JSONObject.NULL;
                }
                mediaJson.put("screenTrack", screenTrack);
            } catch (JSONException e) {}
            try {
                peerMedia.put(key, mediaJson);
            } catch (JSONException e) {}
        }
        try {
            object.put("peerMedia", peerMedia);
        } catch (JSONException e) {}
        Long startedAt = session.startedAt;
        try {
            object.put("startedAt", startedAt);
        } catch (JSONException e) {}
        WebRtcMediaController media = this.media;
        try {
            JSONObject tracks = new JSONObject();
            // tracks lists remote tracks per peer with sizes from remoteTracks, then under myPid
            // the local camera (w 0, h the capture height floored at 0) and screen (screenWidth by
            // screenHeight), added only when myPid is set and a local track exists.
            for (Map.Entry<String, Map<String, int[]>> entry : remoteTracks.entrySet()) {
                JSONArray trackList = new JSONArray();
                CallSession current = this.session;
                String key = entry.getKey();
                PeerMediaState mediaState = (PeerMediaState) current.peerMedia.get(key);
                for (Map.Entry<String, int[]> track : entry.getValue().entrySet()) {
                    JSONObject trackJson = new JSONObject();
                    trackJson.put("id", track.getKey());
                    String trackId = track.getKey();
                    boolean screen;
                    if (trackId == null) {
                        screen = false;
                    } else if (mediaState != null) {
                        String screenTrack = mediaState.screenTrack;
                        if (screenTrack != null && screenTrack.equals(trackId)) {
                            screen = true;
                        } else {
                            screen = trackId.startsWith("screen-");
                        }
                    } else {
                        screen = trackId.startsWith("screen-");
                    }
                    trackJson.put("kind", screen ? "screen" : "cam");
                    trackJson.put("w", track.getValue()[0]);
                    trackJson.put("h", track.getValue()[1]);
                    trackList.put(trackJson);
                }
                tracks.put(entry.getKey(), trackList);
            }
            JSONArray localTracks = new JSONArray();
            MediaStreamTrack cameraTrack = null;
            MediaStreamTrack localCamera;
            if (media != null) {
                localCamera = media.localVideoTrack;
            } else {
                localCamera = null;
            }
            if (localCamera != null) {
                JSONObject trackJson = new JSONObject();
                trackJson.put("id", localCamera.id());
                trackJson.put("kind", "cam");
                trackJson.put("w", 0);
                int height;
                if (media != null) {
                    try {
                        height = Math.max(0, media.captureHeight);
                    } catch (Throwable e) {
                        height = 0;
                    }
                } else {
                    height = 0;
                }
                trackJson.put("h", height);
                localTracks.put(trackJson);
            }
            MediaStreamTrack localScreen;
            if (media != null) {
                localScreen = media.screenVideoTrack;
            } else {
                localScreen = null;
            }
            if (localScreen != null) {
                JSONObject trackJson = new JSONObject();
                trackJson.put("id", localScreen.id());
                trackJson.put("kind", "screen");
                trackJson.put("w", screenWidth);
                trackJson.put("h", screenHeight);
                localTracks.put(trackJson);
            }
            if (this.myPid != null && localTracks.length() > 0) {
                tracks.put(this.myPid, localTracks);
            }
            object.put("tracks", tracks);
            JSONObject statsJson = new JSONObject();
            for (Map.Entry<String, Object> entry : stats.entrySet()) {
                statsJson.put(entry.getKey(), entry.getValue());
            }
            object.put("stats", statsJson);
            JSONObject local = new JSONObject();
            MediaStreamTrack screenTrack;
            if (media != null) {
                screenTrack = media.screenVideoTrack;
            } else {
                screenTrack = null;
            }
            local.put("micOn", media != null && media.isAudioEnabled());
            local.put("camOn", media != null && media.cameraStarted);
            local.put("camWanted", camWanted);
            local.put("screenOn", screenTrack != null);
            local.put("screenTrackId", screenTrack != null ? screenTrack.id() : JSONObject.NULL);
            Object cameraId;
            if (media != null) {
                cameraId = media.cameraId;
            } else {
                cameraId = null;
            }
            local.put("cameraId", cameraId == null ? JSONObject.NULL : cameraId);
            if (media != null) {
                cameraTrack = media.localVideoTrack;
            }
            local.put("camTrackId", cameraTrack != null ? cameraTrack.id() : JSONObject.NULL);
            local.put("facing", media != null ? media.getCameraFacing() : "unknown");
            local.put("audioActive", media != null && media.audioSessionActive);
            object.put("local", local);
            object.put("audioActive", media != null && media.audioSessionActive);
            object.put("speakerOn", media != null && media.speakerPreferred);
            object.put("route", media != null ? media.getCurrentAudioRoute() : "earpiece");
            Object id = this.myId;
            object.put("myId", id == null ? JSONObject.NULL : id);
            Object pid = this.myPid;
            object.put("myPid", pid == null ? JSONObject.NULL : pid);
            // A JSONException skips the rest of this block, yet the partial object is still stored
            // and emitted.
            putLinkInfo(object);
        } catch (JSONException e) {}
        lastState = object;
        emit("state", object);
    }

    /**
     * Also cancels the preview timeout on the worker queue.
     */
    public final void clearPreview() {
        previewOn = false;
        previewId = null;
        backgroundQueue.remove(previewTimeout);
    }

    /**
     * Starts the ongoing-call service only in a call, once, and only while the app is in front;
     * startSession() calls it. A failure is logged and leaves the flag false, so a later call can
     * try again.
     */
    public final void startForegroundService() {
        if (joinRequest != null && !foregroundServiceStarted && foreground) {
            try {
                String convId = joinRequest.convId;
                Context appContext = platform.appContext;
                if (appContext == null) {
                    throw new IllegalStateException("engine used before attach()");
                }
                Intent intent = new Intent(appContext, OngoingCallService.class);
                intent.putExtra("url", "/chat?c=" + convId);
                Context serviceContext = platform.appContext;
                if (serviceContext == null) {
                    throw new IllegalStateException("engine used before attach()");
                }
                ServiceStarter.startForeground(serviceContext, intent);
                foregroundServiceStarted = true;
                return;
            } catch (Exception e) {
                Log.w("NativeCall", "OngoingCallService: " + e);
                logEvent("fgs start failed: ".concat(e.getClass().getSimpleName()), null);
            }
        }
    }

    /**
     * Runs at most once until iceRequested is cleared, and only with apiBase, token and a join
     * request. The fetch runs on a new thread, and the result goes to an IceServersResultTask
     * holding the current iceGeneration and force.
     */
    public final void fetchIceServers(boolean force) {
        if (!iceRequested && apiBase != null && this.token != null && joinRequest != null) {
            iceRequested = true;
            int generation = iceGeneration;
            String url = apiBase + "/api/v1/calls/ice-servers?token=" + this.token;
            IceServersResultTask callback = new IceServersResultTask(this, generation, null, force);
            new Thread(new androidx.activity.IceAndTrackRunnable(url, 8, callback), "gravity-ice").start();
        }
    }

    /**
     * Tears the call down once. It picks call and conversation ids from the session, then
     * joinRequest, then pendingCallId; flushes the bandwidth log; hangs up; resets per-call state
     * and stops the periodic runnables; closes peers and the socket; stops tones and screen cast;
     * hands media and tiles to main-thread cleanup; then emits the ended state and the ended
     * event.
     */
    public final void endCall(String reason) {
        if (ended) {
            return;
        }
        ended = true;
        JoinRequest request = this.joinRequest;
        CallSession session = this.session;
        String callId;
        if (session != null) {
            callId = session.callId;
        } else if (request != null) {
            callId = request.callId;
        } else {
            callId = pendingCallId;
        }
        CallSession currentSession = this.session;
        Object conversationId;
        if (currentSession != null) {
            conversationId = currentSession.conversationId;
        } else if (request != null) {
            conversationId = request.convId;
        } else {
            conversationId = null;
        }
        StringBuilder builder = androidx.datastore.preferences.protobuf.StringBuilders.of("ended reason=", reason, " detail=");
        String detail = endDetail;
        logEvent(builder.append(detail == null ? "-" : detail).toString(), null);
        WebrtcLogPatterns.ParseState collector = this.bweCollector;
        WebRtcMediaController.bweLogThrottle = null;
        this.bweCollector = null;
        if (collector != null) {
            ArrayList lines;
            // Lines are copied and cleared under the collector's lock, then reported outside it,
            // so no report runs while the lock is held.
            synchronized (collector) {
                lines = new ArrayList<>(collector.ctx);
                collector.ctx.clear();
            }
            if (!lines.isEmpty()) {
                StringBuilder tail = new StringBuilder("bwelog_tail n=").append(lines.size()).append(" posted=");
                int posted;
                synchronized (collector) {
                    posted = collector.count;
                }
                report(tail.append(posted).toString(), null);
                int size = lines.size();
                int index = 0;
                while (index < size) {
                    Object line = lines.get(index);
                    index++;
                    report((String) line, null);
                }
            }
        }
        CallSession live = this.session;
        if (live != null && live.state != 6) {
            // The field is nulled before hangUp(), so listener callbacks do not act on this session.
            this.session = null;
            live.hangUp(reason);
        }
        this.session = null;
        this.joinRequest = null;
        pendingCallId = null;
        micWanted = true;
        quality = QualityOverride.EMPTY;
        statsIntervalMs = 10000L;
        firstEvents.clear();
        firstEventTimes.clear();
        peerRestarts.clear();
        restartedPeers.clear();
        peerRestartAt.clear();
        statsPrevious.clear();
        statsRates.clear();
        statsLogged.clear();
        iceStateLogCounts.clear();
        watchdogs.clear();
        lastCameraLog = null;
        screenWidth = 0;
        screenHeight = 0;
        endDetail = null;
        wantedNetwork = null;
        main.post(new VolumeStreamRunnable(this, false));
        // Removing the periodic runnables stops them at once; the watchdog, speaking and refresh
        // tasks would also stop on their next run now that joinRequest is null.
        backgroundQueue.remove(watchdog);
        backgroundQueue.remove(speakingTask);
        backgroundQueue.remove(refreshTask);
        backgroundQueue.remove(statsTask);
        backgroundQueue.remove(qualityTask);
        // A pending screen-share request is rejected with ended.
        finishScreenRequest(null, "ended");
        pendingSignals.clear();
        ArrayList<CallEndpoint> peerList = new ArrayList<>(peers.values());
        int size = peerList.size();
        int index = 0;
        while (index < size) {
            CallEndpoint peer = peerList.get(index);
            index++;
            // Peers are closed from a copy, and one peer's exception does not stop the others.
            try {
                peer.close();
            } catch (Exception e) {}
        }
        peers.clear();
        remoteTracks.clear();
        audioLevels.clear();
        stats.clear();
        SignalSocket socket = signalSocket;
        leave: {
            if (socket != null) {
                ArrayDeque<SignalSocket.PendingMessage> queue = socket.pending;
                ArrayList dropped = new ArrayList<>();
                // Closing marks the socket closed, bumps its generation and collects the unsent
                // messages before the WebSocket is closed with code 1000.
                if (!socket.closed) {
                    socket.closed = true;
                    socket.generation++;
                    socket.connected = false;
                    for (SignalSocket.PendingMessage pending : queue) {
                        dropped.add(pending.json);
                    }
                    queue.clear();
                    WebSocket webSocket = socket.socket;
                    if (webSocket != null) {
                        try {
                            webSocket.close(1000, "leave");
                        } catch (Exception e) {}
                        socket.socket = null;
                    }
                    socket.unregisterNetwork();
                }
                // If the leave message never went out, hang up over HTTP instead.
                int droppedCount = dropped.size();
                int droppedIndex = 0;
                Object message;
                do {
                    if (droppedIndex >= droppedCount) {
                        break leave;
                    }
                    message = dropped.get(droppedIndex);
                    droppedIndex++;
                } while (!"call_leave".equals(((JSONObject) message).optString("type")));
                // Only the first call_leave found matters; the fallback line is logged even when
                // apiBase or token is missing and nothing is sent.
                logEvent("leave_fallback hangup_url", null);
                if (apiBase != null && this.token != null) {
                    String url = cn.jpush.android.ab.SystemBarPadding.c(new StringBuilder(), apiBase, "/api/v1/calls/hangup");
                    String authToken = this.token;
                    CallServiceHelper.startDeliveryThread(url, authToken, "hangup");
                }
            }
        }
        signalSocket = null;
        // Tone tasks are posted in order on the tone host: stop, a short tone, then release.
        ToneState tones = tonePlayer;
        if (tones != null) {
            tones.host.post(new ToneStopTask(tones, 2));
            tones.host.post(new PlayToneTask(tones, 28, 400));
            ToneState current = tonePlayer;
            current.host.post(new ToneReleaseTask(current, 3));
        }
        tonePlayer = null;
        platform.stopScreenCast();
        // The media field is cleared at once; the media stays in previousMedia and is cleaned up on
        // the main thread.
        WebRtcMediaController media = this.media;
        this.media = null;
        TileManager manager = tiles;
        tiles = null;
        tilesLaidOut = false;
        tilesActivity = new WeakReference<>(null);
        tileLayout = null;
        videoTracks.clear();
        camWanted = false;
        camPausedByScreen = false;
        camChangedDuringScreen = false;
        myId = null;
        myPid = null;
        deviceId = null;
        siblingChecked = false;
        foregroundServiceStarted = false;
        // Stopping the ongoing-call service and cancelling the ring notification need an app
        // context; service errors are ignored.
        Context appContext = platform.appContext;
        if (appContext != null) {
            try {
                appContext.stopService(new Intent(appContext, OngoingCallService.class));
            } catch (Exception e) {}
        }
        if (callId != null) {
            Context alertContext = platform.appContext;
            if (alertContext != null) {
                CallNotifier.cancelRing(alertContext, callId);
            }
        }
        Activity activity = this.activityRef.get();
        previousMedia = media;
        // Main-thread cleanup gets the detached tile manager, the current activity and the
        // detached media.
        main.post(new CallCleanupRunnable(this, manager, activity, media));
        // The final state is idle-shaped but marked ended with the call's ids, and it is emitted
        // before the ended event.
        JSONObject object = idleState();
        try {
            object.put("phase", "ended");
            object.put("convId", conversationId == null ? JSONObject.NULL : conversationId);
            object.put("callId", callId != null ? callId : JSONObject.NULL);
        } catch (JSONException e) {}
        lastState = object;
        emit("state", object);
        emitEnded(reason, callId);
        // The token is cleared only after the final events, and diag.reset() runs last.
        this.token = null;
        diag.reset();
    }

    /** Logs an event once per key, the first time the stat is positive. */
    public final void logOnceIfPositive(Set<String> seen, String event, JSONObject statsJson, String statKey, String peerId,
            long elapsed) {
        // Nothing is logged for NaN, missing or non-positive values, so a later sample can still
        // mark the event seen; a value of 0 now and 120 later logs once, on the later call.
        if (!seen.contains(event)) {
            double value = statsJson.optDouble(statKey, Double.NaN);
            if (!Double.isNaN(value) && !(value <= 0.0)) {
                seen.add(event);
                logEvent(event + " peer=" + peerId + " t=" + elapsed, null);
            }
        }
    }

    /**
     * Default state shape: every field publishState() fills, with empty or off values, plus the
     * preview state without ok and the link info.
     */
    public final JSONObject idleState() {
        JSONObject object = new JSONObject();
        try {
            object.put("phase", "idle");
            Object none = JSONObject.NULL;
            object.put("convId", none);
            object.put("callId", none);
            object.put("media", none);
            object.put("participants", new JSONArray());
            object.put("peerStates", new JSONObject());
            object.put("peerMedia", new JSONObject());
            object.put("tracks", new JSONObject());
            object.put("stats", new JSONObject());
            JSONObject local = new JSONObject();
            local.put("micOn", false);
            local.put("camOn", false);
            local.put("camWanted", false);
            local.put("screenOn", false);
            local.put("screenTrackId", none);
            local.put("cameraId", none);
            local.put("camTrackId", none);
            local.put("facing", "unknown");
            local.put("audioActive", false);
            object.put("local", local);
            object.put("speakerOn", false);
            object.put("route", "earpiece");
            object.put("startedAt", 0);
            Object id = this.myId;
            object.put("myId", id == null ? none : id);
            String pid = this.myPid;
            object.put("myPid", pid != null ? pid : none);
            JSONObject preview = previewState(previewOn);
            preview.remove("ok");
            object.put("preview", preview);
            putLinkInfo(object);
        } catch (JSONException e) {}
        return object;
    }

    /**
     * Stops and releases the preview, emits a preview event with error media_unavailable and
     * republishes state; telemetry resets only outside a call.
     */
    public final void previewFailed() {
        logEvent("preview_failed media_unavailable", null);
        clearPreview();
        releasePreview();
        JSONObject object = previewState(false);
        object.remove("ok");
        try {
            object.put("error", "media_unavailable");
        } catch (JSONException e) {}
        emit("preview", object);
        publishState();
        if (joinRequest == null) {
            diag.reset();
        }
    }

    /**
     * capturing needs the preview on, media present and a started camera; w and h are always 0
     * here.
     */
    public final JSONObject previewState(boolean ok) {
        WebRtcMediaController media = this.media;
        Object cameraId = null;
        MediaStreamTrack cameraTrack;
        if (media != null) {
            cameraTrack = media.localVideoTrack;
        } else {
            cameraTrack = null;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("ok", ok);
            object.put("on", previewOn);
            object.put("capturing", previewOn && media != null && media.cameraStarted);
            Object id = this.previewId;
            object.put("myId", id == null ? JSONObject.NULL : id);
            object.put("trackId", cameraTrack != null ? cameraTrack.id() : JSONObject.NULL);
            object.put("kind", "cam");
            object.put("w", 0);
            object.put("h", 0);
            object.put("facing", media != null ? media.getCameraFacing() : "unknown");
            if (media != null) {
                cameraId = media.cameraId;
            }
            object.put("cameraId", cameraId == null ? JSONObject.NULL : cameraId);
        } catch (JSONException e) {}
        return object;
    }

    /** Reacts to phase changes of the call session. */
    public final class SessionListener {
        public final CallEngine engine = CallEngine.this;
        /**
         * The sibling check runs once, the first time the phase is waiting, connecting or active:
         * if another participant has the same owner as this participant, the mic is turned off and
         * the local media republished. Then the tone host gets a start task in phase 3 and a stop
         * task in any other phase, and state is republished. Phase 1 or a missing session does
         * nothing.
         */
        public final void onStateChanged() {
            CallEngine engine = CallEngine.this;
            CallSession session = engine.session;
            if (session != null) {
                int phase = session.state;
                if (phase != 1) {
                    if (!engine.siblingChecked && (phase == 3 || phase == 4 || phase == 5)) {
                        engine.siblingChecked = true;
                        ArrayList participants = session.participants;
                        int size = participants.size();
                        int index = 0;
                        while (index < size) {
                            Object item = participants.get(index);
                            index++;
                            String participant = (String) item;
                            String pid = session.selfParticipant;
                            if (pid != null && participant != null && !pid.equals(participant)) {
                                String myOwner = androidx.emoji2.text.ParticipantIds.ownerOf(pid);
                                String participantOwner = androidx.emoji2.text.ParticipantIds.ownerOf(participant);
                                if (myOwner != null && myOwner.equals(participantOwner)) {
                                    engine.logEvent("companion_mute sibling already in the call", null);
                                    engine.micWanted = false;
                                    WebRtcMediaController media = engine.media;
                                    if (media != null) {
                                        MediaStreamTrack audioTrack = media.audioTrack;
                                        if (audioTrack != null) {
                                            audioTrack.setEnabled(false);
                                        }
                                    }
                                    engine.publishLocalMedia();
                                    break;
                                }
                            }
                        }
                    }
                    ToneState tones = engine.tonePlayer;
                    if (tones != null) {
                        CallSession current = engine.session;
                        if (current != null) {
                            if (current.state == 3) {
                                tones.host.post(new ToneStartTask(tones, 4));
                            } else {
                                tones.host.post(new ToneStopTask(tones, 2));
                            }
                        }
                    }
                    engine.publishState();
                }
            }
        }
    }

    /** The per-peer listener handed to each peer; casts reach the engine through engine. */
    public abstract class PeerListener implements CallEndpoint.EventSink {
        public final CallEngine engine = CallEngine.this;
    }

    /** screenSizeSink; the size task reaches the engine through engine. */
    public abstract class ScreenSizeSink implements VideoSink {
        public final CallEngine engine = CallEngine.this;
    }

    /** speakingTask, handed to each peer's audio-level poll; casts reach the engine through engine. */
    public abstract class SpeakingLevelListener implements Runnable {
        public final CallEngine engine = CallEngine.this;
    }

    /**
     * Implemented by NativeCallPlugin, since emit() stores the plugin in a variable of this type.
     */
    public interface EventSink {
        void emit(String name, JSONObject data);
    }

    public interface JsonResultListener {
        void onResult(JSONObject message);
    }

    /**
     * Immutable call request: media video makes startSession() create a local video track, and
     * accept makes it send call_accept.
     */
    public static final class JoinRequest {
        public final String convId;
        public final String callId;
        public final String media;
        public final boolean accept;

        public JoinRequest(String convId, String callId, String media, boolean accept) {
            this.convId = convId;
            this.callId = callId;
            this.media = media;
            this.accept = accept;
        }
    }
}

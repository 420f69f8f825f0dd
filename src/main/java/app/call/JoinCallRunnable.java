/*
 * Runnable that starts or replaces a call on a CallEngine. It ends any other active join, checks
 * its arguments, and resolves the local user, device and participant ids. It then resets per-call
 * telemetry and engine state, adopts the running preview media or creates a new
 * WebRtcMediaController, opens the signaling socket and schedules the engine's periodic tasks. The
 * order matters: the old call ends before any field is reset, and media must exist before the
 * local track is seeded and the socket is built. A media failure rolls the engine back to idle and
 * emits an ended state.
 */
package app.call;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import dev.peldenex.gravity.BackgroundTask;
import dev.peldenex.gravity.CallNotifier;
import dev.peldenex.gravity.DeferredActionRunnable;
import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.CallRef;
import dev.peldenex.gravity.call.CallTelemetry;
import dev.peldenex.gravity.call.FieldTrials;
import dev.peldenex.gravity.call.WebrtcLogPatterns;
import dev.peldenex.gravity.call.WebRtcMediaController;

import org.json.JSONException;
import org.json.JSONObject;

public final class JoinCallRunnable implements Runnable {
    public final CallEngine engine;
    public final String token;
    public final String conversationId;
    public final String callId;
    public final String mediaType;
    public final String myId;
    public final String url;
    public final String deviceId;
    public final boolean acceptCall;

    public JoinCallRunnable(CallEngine engine, String conversationId, String callId, String mediaType, String token, String url, boolean acceptCall, String myId, String deviceId) {
        this.engine = engine;
        this.conversationId = conversationId;
        this.callId = callId;
        this.mediaType = mediaType;
        this.token = token;
        this.url = url;
        this.acceptCall = acceptCall;
        this.myId = myId;
        this.deviceId = deviceId;
    }

    @Override
    public final void run() {
        String url = this.url;

        CallEngine.JoinRequest callRequest = engine.joinRequest;
        if (callRequest != null) {
            // A repeated join for the same call id only republishes the current state, so a
            // duplicate request never restarts a live call.
            if (callRequest.callId.equals(callId)) {
                engine.publishState();
                return;
            }
            // Logged before the teardown, while engine.joinRequest is sure to still name the old call.
            engine.logEvent("join " + callId + " replaces " + engine.joinRequest.callId, null);
            // A live session is hung up through its own path; without one, the engine ends the
            // call directly. Either way the old call ends with reason local before any field is
            // reset below.
            if (engine.session != null) {
                engine.session.hangUp("local");
            } else {
                engine.endCall("local");
            }
        }

        // This check runs after the old call has ended, so a join with bad arguments still tears
        // down the previous call. callId may be null in the emitted ended event.
        if (conversationId == null || callId == null || url == null || token == null) {
            Log.w("NativeCall", "join: bad args");
            engine.emitError("socket_refused");
            engine.emitEnded("failed", callId);
            return;
        }
        engine.diagCount = 0;
        engine.ended = false;
        engine.token = token;
        // The user id comes from the token's subject first. myId is used only when that yields
        // null and myId is non-empty.
        String userId = CallEngine.jwtSubject(token);
        if (userId == null && myId != null && !myId.isEmpty()) {
            userId = myId;
        }
        // Persist the device id.
        Context appContext = engine.platform.appContext;
        String trimmedDeviceId = androidx.emoji2.text.ParticipantIds.normalizeDeviceId(deviceId);
        // The id is saved only when normalizeDeviceId returns non-null and the value differs from
        // the stored one. Preference errors are swallowed, so a storage fault cannot block the
        // join.
        if (appContext != null && trimmedDeviceId != null) {
            try {
                SharedPreferences devicePrefs = appContext.getApplicationContext().getSharedPreferences("gravity_call_device", Context.MODE_PRIVATE);
                if (!trimmedDeviceId.equals(devicePrefs.getString("device_id", null))) {
                    devicePrefs.edit().putString("device_id", trimmedDeviceId).apply();
                }
            } catch (Exception ignored) {
            }
        }
        // Fall back to the stored device id.
        String resolvedDeviceId = androidx.emoji2.text.ParticipantIds.normalizeDeviceId(deviceId);
        // When the argument gives no usable device id, the one saved by an earlier join is read
        // back and reused.
        if (resolvedDeviceId == null) {
            Context storedContext = engine.platform.appContext;
            String storedDeviceId = null;
            if (storedContext != null) {
                try {
                    storedDeviceId = androidx.emoji2.text.ParticipantIds.normalizeDeviceId(storedContext.getApplicationContext().getSharedPreferences("gravity_call_device", Context.MODE_PRIVATE).getString("device_id", null));
                } catch (Exception ignored) {
                }
            }
            resolvedDeviceId = androidx.emoji2.text.ParticipantIds.normalizeDeviceId(storedDeviceId);
        }
        String localPid;
        // Without a user id there is no participant id yet. It may still come from the preview
        // below; otherwise engine.myId stays null and startSession is skipped.
        if (userId == null) {
            localPid = null;
        } else {
            localPid = androidx.emoji2.text.ParticipantIds.of(userId, resolvedDeviceId);
        }

        CallTelemetry telemetry = engine.diag;
        long now = System.currentTimeMillis();
        // The call fields are set together under the telemetry lock. An existing attemptId is kept
        // across joins, while the event count and start time restart.
        synchronized (telemetry) {
            telemetry.callId = callId;
            telemetry.conversationId = conversationId;
            telemetry.pid = localPid;
            if (telemetry.attemptId == null) {
                telemetry.attemptId = CallTelemetry.newAttemptId();
            }
            telemetry.seq = 0;
            telemetry.lastTimeMs = now;
        }

        // A running preview can be adopted only if it was made for the same local id.
        boolean previewAdoptable = engine.media != null && engine.previewOn
                && engine.previewId != null
                && (localPid == null || engine.previewId.equals(localPid));
        // Example: a preview made for u1.d1 and a join for u1.d2 fails adoption, so the preview is
        // logged, cleared and released. With a null localPid, any preview that has an id is
        // adopted.
        if (engine.media != null && !previewAdoptable) {
            engine.logEvent("preview_myid_mismatch preview=" + engine.previewId + " join=" + localPid, null);
            engine.clearPreview();
            engine.releasePreview();
        } else if (previewAdoptable) {
            // With no user id of its own, the join takes the participant id from the preview and
            // the user id from ownerOf on that id.
            if (userId == null) {
                localPid = engine.previewId;
                userId = androidx.emoji2.text.ParticipantIds.ownerOf(localPid);
                // The device id is the part of the preview id after the first '.'.
                resolvedDeviceId = null;
                if (localPid != null) {
                    int dot = localPid.indexOf('.');
                    // A trailing dot, as in "u1.", leaves resolvedDeviceId null rather than empty.
                    if (dot >= 0 && dot + 1 < localPid.length()) {
                        resolvedDeviceId = localPid.substring(dot + 1);
                    }
                }
                engine.logEvent("myId from preview", null);
            }
            engine.logEvent("preview_adopt capturing=" + (engine.media.cameraStarted ? 1 : 0), null);
            // releasePreview is not called here, because engine.media is reused as this call's
            // media below.
            engine.clearPreview();
        }
        // The new JoinRequest is set before media setup; the catch block reads it back to learn
        // which call failed.
        engine.joinRequest = new CallEngine.JoinRequest(conversationId, callId, mediaType, acceptCall);
        engine.myId = userId;
        engine.deviceId = resolvedDeviceId;
        engine.myPid = localPid;
        engine.siblingChecked = false;

        // Derive the HTTP base URL from the signaling URL.
        int queryIndex = url.indexOf('?');
        String base;
        if (queryIndex >= 0) {
            base = url.substring(0, queryIndex);
        } else {
            base = url;
        }
        int apiIndex = base.indexOf("/api/v1/");
        if (apiIndex > 0) {
            base = base.substring(0, apiIndex);
        }
        if (base.startsWith("wss://")) {
            base = "https://" + base.substring(6);
        } else if (base.startsWith("ws://")) {
            base = "http://" + base.substring(5);
        }
        engine.apiBase = base;
        Context diagContext = engine.platform.appContext;
        // This is the base that EngineConfigSync.fetchEngineConfig reads later. base cannot be
        // null here, because url was checked above.
        if (diagContext != null && base != null) {
            diagContext.getSharedPreferences("gravity_call_diag", Context.MODE_PRIVATE).edit().putString("base", base).apply();
        }

        engine.pendingCallId = callId;
        // Runs on the main handler and switches the activity's volume keys to the voice call
        // stream.
        engine.main.post(new VolumeStreamRunnable(engine, true));

        // Every per-call field is reset so nothing from a previous call carries over.
        // iceGeneration is incremented rather than cleared, so it keeps rising across joins.
        boolean isVideo = "video".equals(mediaType);
        engine.camWanted = isVideo;
        engine.camPausedByScreen = false;
        engine.camChangedDuringScreen = false;
        engine.firstScreenFrame = false;
        engine.remoteTracks.clear();
        engine.firstEventsSeen.clear();
        engine.sequence = 0;
        engine.statsPrevious.clear();
        engine.statsLogged.clear();
        engine.speaking = new ArrayList<>();
        engine.firstConnectedAt.clear();
        engine.videoTracks.clear();
        engine.iceConfig = IceConfig.EMPTY;
        engine.signalingReady = false;
        engine.iceRequested = false;
        engine.iceGeneration++;
        engine.retryCount = 0;
        engine.seenPeers.clear();
        engine.peerStamps.clear();
        engine.pendingPeers.clear();
        engine.qualityMonitors.clear();
        engine.peerExtras.clear();
        engine.statsRates.clear();
        engine.iceStateLogCounts.clear();
        engine.peerStatsSnapshots.clear();
        engine.peerStatsHistory.clear();
        engine.lastCameraLog = null;
        engine.screenWidth = 0;
        engine.screenHeight = 0;
        engine.endDetail = null;
        engine.lastStatsAt = System.currentTimeMillis();
        engine.wantedNetwork = null;
        engine.recovering = false;
        engine.pendingSignals.clear();
        engine.logEvent("join conv=" + conversationId + " call=" + callId + " media=" + mediaType + " accept=" + acceptCall + (userId == null ? " myId=pending" : ""), null);

        // Reset tile layer from previous call (skip if adopting the preview).
        if (!previewAdoptable) {
            TileManager prevTileLayer = engine.tiles;
            engine.tiles = null;
            engine.tilesLaidOut = false;
            if (prevTileLayer != null) {
                engine.main.post(new androidx.activity.CallEventRunnable(prevTileLayer, 5));
            }
        }

        // Release a leftover media instance that is not the current one.
        WebRtcMediaController previousMedia = engine.previousMedia;
        // The current media is skipped here, because it may be the preview that is being adopted.
        if (previousMedia != null && previousMedia != engine.media) {
            engine.previousMedia = null;
            CallEngine.releaseMedia(previousMedia);
        }

        WebRtcMediaController media = null;
        try {
            if (previewAdoptable) {
                media = engine.media;
            } else {
                Context ctx = engine.platform.appContext;
                // This throw lands in the catch below, so a missing context rolls the join back
                // like any other media failure.
                if (ctx == null) throw new IllegalStateException("engine used before attach()");
                media = new WebRtcMediaController(ctx);
            }
            CallLogConsumer diagSink = new CallLogConsumer(engine);
            media.diagSink = diagSink;
            // Local tracks need a participant id, so with none, ensureLocalTracks is skipped.
            if (localPid != null) media.ensureLocalTracks(localPid, isVideo);
            boolean savedAudio = engine.micWanted;
            // The microphone state last chosen on the engine carries into the new call's audio
            // track.
            if (media.audioTrack != null) media.audioTrack.setEnabled(savedAudio);
            media.speakerPreferred = isVideo;
            media.videoPreferred = false;
            if (media.audioSessionActive) media.updateAudioRoute();
            media.startAudioSession();
            // These callbacks are attached on every join, so adopted preview media is also rewired
            // to this engine.
            media.pendingTask = new DeferredActionRunnable(engine, 4);
            media.networkChangeTask = new LocalActionTask(engine, 1);
            media.captureHeightListener = new androidx.activity.CallEventRunnable(engine, 6);
            media.cameraSwitchListener = new BackgroundTask(engine, 3, media);
        } catch (Throwable err) {
            Log.e("NativeCall", "media init failed", err);
            engine.logEvent("media init failed: " + err, null);
            // Only media created in this attempt is released here; adopted preview media goes
            // through releasePreview below.
            if (media != null && media != engine.media) CallEngine.releaseMedia(media);
            engine.emitError("media_unavailable");
            // The rollback undoes the JoinRequest and ids set above and restores the default
            // volume stream. It drops the pending record and ring for the failed call, then emits
            // an idle state marked ended before the ended event.
            CallEngine.JoinRequest failed = engine.joinRequest;
            engine.joinRequest = null;
            engine.pendingCallId = null;
            engine.myId = null;
            engine.myPid = null;
            engine.deviceId = null;
            engine.siblingChecked = false;
            engine.main.post(new VolumeStreamRunnable(engine, false));
            if (failed != null) {
                Context failedContext = engine.platform.appContext;
                if (failedContext != null) {
                    PendingCallStore.clearPending(failedContext, failed.callId);
                }
            }
            try {
                engine.clearPreview();
                engine.releasePreview();
            } catch (Throwable ignored) {
            }
            if (failed != null) {
                try {
                    Context ringContext = engine.platform.appContext;
                    if (ringContext != null) {
                        CallNotifier.cancelRing(ringContext, failed.callId);
                    }
                } catch (Throwable ignored) {
                }
            }
            JSONObject fatalState = engine.idleState();
            try {
                fatalState.put("phase", "ended");
                fatalState.put("convId", failed != null ? failed.convId : JSONObject.NULL);
                fatalState.put("callId", failed != null ? failed.callId : JSONObject.NULL);
            } catch (JSONException ignored) {
            }
            engine.lastState = fatalState;
            engine.emit("state", fatalState);
            engine.emitEnded("failed", failed != null ? failed.callId : null);
            engine.diag.reset();
            return;
        }
        // Media is published to the engine only after every setup step has succeeded.
        engine.media = media;

        // Once per process: log the hardware codecs the media controller reports.
        if (!CallEngine.engineReady) {
            String codecs = null;
            try {
                codecs = media.getCodecInfo();
            } catch (Throwable ignored) {
            }
            if (codecs != null) {
                CallEngine.engineReady = true;
                engine.logEvent("hwcodecs " + codecs, null);
            }
        }
        // Once per process: log the active field-trial configuration.
        if (!CallEngine.startupDone) {
            FieldTrials.FieldTrialConfig trialsSrc = WebRtcMediaController.lastFieldTrials;
            if (trialsSrc != null) {
                CallEngine.startupDone = true;
                engine.logEvent("field_trials src=" + trialsSrc.type + " n=" + trialsSrc.entryCount, null);
            }
        }
        engine.bweCollector = new WebrtcLogPatterns.ParseState();
        WebRtcMediaController.bweLogThrottle = new WebrtcLogThrottle(engine, engine.bweCollector);
        // Seed the local video track into the render map.
        WebRtcMediaController mediaRef = engine.media;
        if (mediaRef.localVideoTrack != null) {
            // The key is the participant id and the track id joined by '/'. A null myPid becomes
            // the text "null" in the key.
            engine.videoTracks.put(engine.myPid + "/" + mediaRef.localVideoTrack.id(), mediaRef.localVideoTrack);
        }
        engine.tonePlayer = new ToneState(engine.main);

        // Append the device id to the signaling URL.
        String devId = androidx.emoji2.text.ParticipantIds.normalizeDeviceId(engine.deviceId);
        if (devId != null) {
            String encoded;
            try {
                encoded = URLEncoder.encode(devId, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                encoded = devId;
            }
            // The device parameter is added with & when the URL already has a query, and with ?
            // otherwise.
            String sep = url.indexOf('?') >= 0 ? "&" : "?";
            url = url + sep + "device=" + encoded;
        }
        CallRef signalingCallbacks = new CallRef(engine);
        Context socketContext = engine.platform.appContext;
        if (socketContext == null) throw new IllegalStateException("engine used before attach()");
        engine.signalSocket = new SignalSocket(new TransportInspector(socketContext.getApplicationContext()), url, token, engine.backgroundQueue, signalingCallbacks);
        // startSession runs only when a user id is known; the socket is connected after it in both
        // cases.
        if (engine.myId != null) {
            engine.startSession();
        }
        engine.signalSocket.connect();

        engine.fetchIceServers(true);

        // Delays are in milliseconds. The refreshTask delay comes from statsIntervalMs.
        engine.backgroundQueue.postDelayed(engine.statsTask, 3000L);
        engine.backgroundQueue.postDelayed(engine.qualityTask, 30000L);
        engine.backgroundQueue.postDelayed(engine.watchdog, 1000L);
        engine.backgroundQueue.postDelayed(engine.speakingTask, 400L);
        engine.backgroundQueue.postDelayed(engine.refreshTask, engine.statsIntervalMs);
        // Camera and state are published last, once every field and task for the call is in place.
        engine.updateCamera();
        engine.publishState();
    }
}

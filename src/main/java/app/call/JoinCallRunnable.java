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
import dev.peldenex.gravity.call.BweLogParser;
import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.CallTelemetry;
import dev.peldenex.gravity.call.FieldTrials;
import dev.peldenex.gravity.call.SignalingCallbacks;
import dev.peldenex.gravity.call.WebRtcMediaController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins a call or switches to one. Any other active call is ended first, per-call engine state is
 * reset, local media is set up and signaling is opened. Joining the call that is already active
 * only re-emits state.
 */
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
        CallEngine engine = this.engine;
        String conversationId = this.conversationId;
        String callId = this.callId;
        String mediaType = this.mediaType;
        String token = this.token;
        String url = this.url;
        boolean acceptCall = this.acceptCall;
        String myId = this.myId;
        String deviceId = this.deviceId;

        // Joining the same call again does nothing but re-emit state. A different active call is
        // ended with reason "local" before anything else is set up.
        CallEngine.CallRequest callRequest = engine.request;
        if (callRequest != null) {
            if (callRequest.callId.equals(callId)) {
                engine.emitState();
                return;
            }
            // Logged before the teardown, while engine.request is sure to still name the old call.
            engine.logEvent("join " + callId + " replaces " + engine.request.callId, null);
            if (engine.session != null) {
                engine.session.hangUp("local");
            } else {
                engine.endCall("local");
            }
        }

        // These checks come after the teardown, so a join with bad arguments still ends the
        // previous call. The callId passed to emitEnded may be null.
        if (conversationId == null || callId == null || url == null || token == null) {
            Log.w("NativeCall", "join: bad args");
            engine.emitError("socket_refused");
            engine.emitEnded("failed", callId);
            return;
        }
        engine.logCount = 0;
        engine.ending = false;
        engine.authToken = token;
        // The id from the token wins. myId is used only when the token yields none, and an empty
        // myId is ignored.
        String userId = CallEngine.subFromToken(token);
        if (userId == null && myId != null && !myId.isEmpty()) {
            userId = myId;
        }
        // Persist the device id.
        Context appContext = engine.callContext.appContext;
        String trimmedDeviceId = androidx.emoji2.text.o_2.c(deviceId);
        // Persisting the id is best effort. Preference errors are swallowed and do not stop the
        // join.
        if (appContext != null && trimmedDeviceId != null) {
            try {
                SharedPreferences devicePrefs = appContext.getApplicationContext().getSharedPreferences("gravity_call_device", 0);
                // Writes only when the value changed.
                if (!trimmedDeviceId.equals(devicePrefs.getString("device_id", null))) {
                    devicePrefs.edit().putString("device_id", trimmedDeviceId).apply();
                }
            } catch (Exception ignored) {
            }
        }
        // Fall back to the stored device id.
        String resolvedDeviceId = androidx.emoji2.text.o_2.c(deviceId);
        // With no usable id from the caller, the id stored by an earlier join is used.
        if (resolvedDeviceId == null) {
            Context storedContext = engine.callContext.appContext;
            String storedDeviceId = null;
            if (storedContext != null) {
                try {
                    storedDeviceId = androidx.emoji2.text.o_2.c(storedContext.getApplicationContext().getSharedPreferences("gravity_call_device", 0).getString("device_id", null));
                } catch (Exception ignored) {
                }
            }
            resolvedDeviceId = androidx.emoji2.text.o_2.c(storedDeviceId);
        }
        String localPid;
        // localPid stays null until a user id is known.
        if (userId == null) {
            localPid = null;
        } else {
            localPid = androidx.emoji2.text.o_2.f(userId, resolvedDeviceId);
        }

        CallTelemetry telemetry = engine.diagnostics;
        long now = System.currentTimeMillis();
        // The call fields are set together under the telemetry lock. An existing sessionId is kept
        // across joins, while the event count and start time restart.
        synchronized (telemetry) {
            telemetry.callId = callId;
            telemetry.convId = conversationId;
            telemetry.myId = localPid;
            if (telemetry.sessionId == null) {
                telemetry.sessionId = CallTelemetry.newSessionId();
            }
            telemetry.eventCount = 0;
            telemetry.startedAt = now;
        }

        // A running preview can be adopted only if it was made for the same local id.
        boolean previewAdoptable = engine.media != null && engine.previewOn
                && engine.previewId != null
                && (localPid == null || engine.previewId.equals(localPid));
        // A preview made for a different local id is stopped and its media released, so a new
        // controller is built below.
        if (engine.media != null && !previewAdoptable) {
            engine.logEvent("preview_myid_mismatch preview=" + engine.previewId + " join=" + localPid, null);
            engine.stopPreview();
            engine.releaseLocalMedia();
        } else if (previewAdoptable) {
            // With no user id yet, both ids come from the preview id. For "u1.dev7" the device id
            // is "dev7". For "u.a.b" it is "a.b". For "u1." or "u1" it is null.
            if (userId == null) {
                localPid = engine.previewId;
                userId = androidx.emoji2.text.o_2.i(localPid);
                // The device id is the part of the preview id after the first '.'.
                resolvedDeviceId = null;
                if (localPid != null) {
                    int dot = localPid.indexOf('.');
                    if (dot >= 0 && dot + 1 < localPid.length()) {
                        resolvedDeviceId = localPid.substring(dot + 1);
                    }
                }
                engine.logEvent("myId from preview", null);
            }
            engine.logEvent("preview_adopt capturing=" + (((WebRtcMediaController) engine.media).cameraStarted ? 1 : 0), null);
            // Only the preview is stopped. Its media stays in engine.media and is reused below.
            engine.stopPreview();
        }
        // Set before media setup. The failure path clears these fields again.
        engine.request = new CallEngine.CallRequest(conversationId, callId, mediaType, acceptCall);
        engine.myUserId = userId;
        engine.deviceId = resolvedDeviceId;
        engine.localPid = localPid;
        engine.companionMuted = false;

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
        engine.serverBase = base;
        Context diagContext = engine.callContext.appContext;
        // Stored for EngineConfigSync, which reads "base" from the same preferences.
        if (diagContext != null && base != null) {
            diagContext.getSharedPreferences("gravity_call_diag", 0).edit().putString("base", base).apply();
        }

        engine.pendingCallId = callId;
        // Posted to the main queue because it touches the activity. The failure path posts the
        // reverse.
        engine.mainQueue.post(new VolumeStreamRunnable(engine, true));

        // Only the exact value "video" turns the camera on. Any other media type is treated as
        // audio.
        boolean isVideo = "video".equals(mediaType);
        engine.cameraWanted = isVideo;
        engine.screenPending = false;
        engine.screenStopping = false;
        engine.frameSeen = false;
        engine.peerTracks.clear();
        engine.peerSeen.clear();
        engine.sequence = 0;
        engine.peerAttempts.clear();
        engine.peerFlags.clear();
        engine.speakingPids = new ArrayList<>();
        engine.peerCounters.clear();
        engine.remoteVideoTracks.clear();
        engine.routeMode = DeviceFactsReader.INITIAL;
        engine.drainPending = false;
        engine.iceFetched = false;
        // Incremented, not reset, so each join gets a value different from every earlier join.
        engine.iceAttempt++;
        engine.retryCount = 0;
        engine.seenPeers.clear();
        engine.peerStamps.clear();
        engine.pendingPeers.clear();
        engine.peerDetails.clear();
        engine.peerExtras.clear();
        engine.peerRates.clear();
        engine.iceStateCounts.clear();
        engine.peerStatsSnapshots.clear();
        engine.peerStatsHistory.clear();
        engine.lastCameraLog = null;
        engine.screenWidth = 0;
        engine.screenHeight = 0;
        engine.endDetail = null;
        engine.lastSampleTime = System.currentTimeMillis();
        engine.pendingTag = null;
        engine.recovering = false;
        engine.queuedSignals.clear();
        engine.logEvent("join conv=" + conversationId + " call=" + callId + " media=" + mediaType + " accept=" + acceptCall + (userId == null ? " myId=pending" : ""), null);

        // Reset tile layer from previous call (skip if adopting the preview).
        if (!previewAdoptable) {
            TileManager prevTileLayer = engine.tileLayer;
            engine.tileLayer = null;
            engine.tilesReady = false;
            if (prevTileLayer != null) {
                engine.mainQueue.post(new androidx.activity.n_2(prevTileLayer, 5));
            }
        }

        // Release a leftover media instance that is not the current one.
        CallEventListener previousMedia = engine.previousMedia;
        // The leftover is skipped when it is the current media, so adopted preview media is not
        // released here.
        if (previousMedia != null && previousMedia != engine.media) {
            engine.previousMedia = null;
            CallEngine.releaseMedia(previousMedia);
        }

        CallEventListener media = null;
        try {
            if (previewAdoptable) {
                media = engine.media;
            } else {
                Context ctx = engine.callContext.appContext;
                // Thrown inside the try, so a missing context takes the failure path below.
                if (ctx == null) throw new IllegalStateException("engine used before attach()");
                media = new WebRtcMediaController(ctx);
            }
            CallLogConsumer diagSink = new CallLogConsumer(engine);
            ((WebRtcMediaController) media).diagSink = diagSink;
            // Local tracks are created here only when localPid is known.
            if (localPid != null) ((WebRtcMediaController) media).ensureLocalTracks(localPid, isVideo);
            boolean savedAudio = engine.localAudioOn;
            // Carries the saved microphone state over to this media's audio track.
            if (((WebRtcMediaController) media).audioTrack != null) ((WebRtcMediaController) media).audioTrack.setEnabled(savedAudio);
            ((WebRtcMediaController) media).speakerPreferred = isVideo;
            ((WebRtcMediaController) media).videoPreferred = false;
            if (((WebRtcMediaController) media).audioSessionActive) ((WebRtcMediaController) media).updateAudioRoute();
            ((WebRtcMediaController) media).startAudioSession();
            ((WebRtcMediaController) media).pendingTask = new DeferredActionRunnable(engine, 4);
            ((WebRtcMediaController) media).statsCollector = new LocalActionTask(engine, 1);
            ((WebRtcMediaController) media).callbackHolder = new androidx.activity.n_2(engine, 6);
            ((WebRtcMediaController) media).cameraSwitchListener = new BackgroundTask(engine, 3, media);
        } catch (Throwable err) {
            Log.e("NativeCall", "media init failed", err);
            engine.logEvent("media init failed: " + err, null);
            // Releases only media created in this attempt. Adopted media is engine.media and is
            // handled by releaseLocalMedia below.
            if (media != null && media != engine.media) CallEngine.releaseMedia(media);
            engine.emitError("media_unavailable");
            // Undoes the fields set above, clears the pending record and cancels ringing. Each
            // cleanup step swallows its own errors, so the ended state is always emitted.
            CallEngine.CallRequest failed = engine.request;
            engine.request = null;
            engine.pendingCallId = null;
            engine.myUserId = null;
            engine.localPid = null;
            engine.deviceId = null;
            engine.companionMuted = false;
            engine.mainQueue.post(new VolumeStreamRunnable(engine, false));
            if (failed != null) {
                Context failedContext = engine.callContext.appContext;
                if (failedContext != null) {
                    PendingCallStore.clearPending(failedContext, failed.callId);
                }
            }
            try {
                engine.stopPreview();
                engine.releaseLocalMedia();
            } catch (Throwable ignored) {
            }
            if (failed != null) {
                try {
                    Context ringContext = engine.callContext.appContext;
                    if (ringContext != null) {
                        CallNotifier.cancelRing(ringContext, failed.callId);
                    }
                } catch (Throwable ignored) {
                }
            }
            // lastState is set too, so later state reads match the "ended" event.
            JSONObject fatalState = engine.idleState();
            try {
                fatalState.put("phase", "ended");
                fatalState.put("convId", failed != null ? failed.convId : JSONObject.NULL);
                fatalState.put("callId", failed != null ? failed.callId : JSONObject.NULL);
            } catch (JSONException ignored) {
            }
            engine.lastState = fatalState;
            engine.emitEvent("state", fatalState);
            engine.emitEnded("failed", failed != null ? failed.callId : null);
            engine.diagnostics.reset();
            return;
        }
        // Assigned only after setup succeeded.
        engine.media = media;

        // Once per process: log the hardware codecs the media controller reports.
        if (!CallEngine.engineReady) {
            String codecs = null;
            try {
                codecs = ((WebRtcMediaController) media).describeCameraFormats();
            } catch (Throwable ignored) {
            }
            if (codecs != null) {
                CallEngine.engineReady = true;
                engine.logEvent("hwcodecs " + codecs, null);
            }
        }
        // Once per process: log the active field-trial configuration.
        if (!CallEngine.startupDone) {
            // As above: the flag is set only once field trials are available.
            FieldTrials.Config trialsSrc = WebRtcMediaController.lastFieldTrials;
            if (trialsSrc != null) {
                CallEngine.startupDone = true;
                engine.logEvent("field_trials src=" + trialsSrc.type + " n=" + trialsSrc.entryCount, null);
            }
        }
        // Each join gets a fresh parse state. The network helper is static, so it is replaced for
        // every controller.
        engine.bweLog = new BweLogParser.ParseState();
        WebRtcMediaController.sharedNetworkHelper = new CallLogConsumer2(engine, engine.bweLog);
        // Seed the local video track into the render map.
        WebRtcMediaController mediaRef = (WebRtcMediaController) engine.media;
        if (mediaRef.localVideoTrack != null) {
            engine.remoteVideoTracks.put(engine.localPid + "/" + mediaRef.localVideoTrack.id(), mediaRef.localVideoTrack);
        }
        engine.screenShare = new ToneState(engine.mainQueue);

        // Append the device id to the signaling URL.
        String devId = androidx.emoji2.text.o_2.c(engine.deviceId);
        if (devId != null) {
            String encoded;
            try {
                encoded = URLEncoder.encode(devId, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                encoded = devId;
            }
            String sep = url.indexOf('?') >= 0 ? "&" : "?";
            url = url + sep + "device=" + encoded;
        }
        SignalingCallbacks signalingCallbacks = new SignalingCallbacks(engine);
        Context socketContext = engine.callContext.appContext;
        // This check is outside the try above, so here the exception leaves run().
        if (socketContext == null) throw new IllegalStateException("engine used before attach()");
        engine.signaling = new SignalSocket(new TransportInspector(socketContext.getApplicationContext()), url, token, engine.backgroundQueue, signalingCallbacks);
        // Without a user id the session is not started here.
        if (engine.myUserId != null) {
            engine.startCallSession();
        }
        engine.signaling.updateAudioRoute();

        engine.fetchIceServers(true);

        // Delays are in milliseconds. The callTick delay comes from cameraRetryMs.
        engine.backgroundQueue.postDelayed(engine.forceRefresh, 3000L);
        engine.backgroundQueue.postDelayed(engine.stopLoop, 30000L);
        engine.backgroundQueue.postDelayed(engine.watchdogTick, 1000L);
        engine.backgroundQueue.postDelayed(engine.speakingTick, 400L);
        engine.backgroundQueue.postDelayed(engine.callTick, engine.cameraRetryMs);
        engine.updateCamera();
        engine.emitState();
    }
}

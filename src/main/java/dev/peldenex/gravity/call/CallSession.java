/*
 * Holds the state of one call: membership, per-peer listeners and states, local and remote media
 * flags, and join, pending and ping timers. handleMessage receives server "call_*" messages for
 * this call id and updates participants. It creates peers through createPeer and prunes them
 * through removePeer, then calls updateState and observer.onStateChanged. createPeer also
 * registers each peer in the engine's own maps, so the session and the engine track the same peer
 * ids. Local media changes go through setLocalMedia into sendMediaState, which sends only when the
 * state differs from the last one sent. hangUp and call_ended both clear all peers and set state
 * 6, after which handleMessage ignores everything.
 */
package dev.peldenex.gravity.call;

import app.call.NoOpSignalListener;
import app.call.PeerCloseHandler;
import dev.peldenex.gravity.call.PeerMediaState;
import app.call.QualityOverride;
import app.call.SignalListener;
import app.call.SignalSocket;
import app.call.SignalChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

// ── per-call state ──────────────────────────────────────────────────────────
public final class CallSession {
  public final String userId;
  public final String deviceId;
  public final String selfParticipant;
  public final String conversationId;
  public final String callId;
  public String media;
  public long startedAt;

  /**
   * Each constant's value is its lowercase name, for example CONNECTED has the value "connected".
   */
  public enum PeerState {
    NEW("new"),
    CONNECTING("connecting"),
    CONNECTED("connected"),
    DISCONNECTED("disconnected"),
    FAILED("failed"),
    CLOSED("closed");

    public final String value;

    PeerState(String value) {
      this.value = value;
    }
  }

  /**
   * Lifecycle of a call session.
   */
  public int state = 1;
  /**
   * Participant id strings, made duplicate-free by parseParticipants and usually replaced whole by
   * each membership update.
   */
  public ArrayList participants = new ArrayList();
  /**
   * A TreeMap, so iterating peers visits ids in sorted order. Each value is a PeerCloseHandler, or
   * a NoOpSignalListener when creating that peer failed.
   */
  public final TreeMap<String, SignalListener> peers = new TreeMap<>();
  /**
   * Maps a participant id to its PeerState; createPeer sets NEW, and collectFailedPeers reads
   * FAILED and DISCONNECTED.
   */
  public final HashMap peerStates = new HashMap();
  // last-known media state per remote participant
  public final HashMap peerMedia = new HashMap();
  // local media state
  public boolean micOn = true;
  public boolean camOn = false;
  public boolean screenOn = false;
  public String screenTrack = null;
  // last media state sent to peers, so we only send on real change
  public boolean mediaSent = false;
  public boolean lastMicOn;
  public boolean lastCamOn;
  public boolean lastScreenOn;
  public String lastScreenTrack;

  // joined: set on the first call_state for this call.
  // joinDeadline: 30s after joining.
  // firstPeerAt: time the first peer was created, -1 until then.
  public boolean joined = false;
  public long joinDeadline = -1;
  public boolean started = false;
  public long firstPeerAt = -1;

  // pendingTimeoutAt: set on call_state_pending with backoff, cleared by call_state / call_ended.
  public boolean pendingLeave = false;
  public long pendingTimeoutAt = -1;
  public int retryCount = 0;

  // PENDING retry timing: [2s, 4s, 8s] exponential backoff (retry counts 0→1→2)
  public static final long[] RETRY_DELAYS_MS = {2000, 4000, 8000};

  public final CallEngine.SessionListener observer;
  public final CallRef host;
  public final SignalChannel transport;
  public final cn.jiguang.ab.s_2 clock;

  public CallSession(String userId, String deviceId, String conversationId, String callId, String media,
      CallEngine.SessionListener observer, CallRef host, SignalSocket transport, cn.jiguang.ab.s_2 clock) {
    this.userId = userId;
    // The device id is normalized before selfParticipant is built from it, so the self id always
    // uses the normalized form.
    this.deviceId = androidx.emoji2.text.ParticipantIds.normalizeDeviceId(deviceId);
    this.selfParticipant = androidx.emoji2.text.ParticipantIds.of(userId, this.deviceId);
    this.conversationId = conversationId;
    this.callId = callId;
    this.media = media;
    this.observer = observer;
    this.host = host;
    this.transport = transport;
    this.clock = clock;
  }

  public long connectedAt = -1;
  // connected: some peer reached "connected" (it stays set); connectedPeers: those connected now.
  // nextPingAt: next call_ping, armed at the first connect; -1 disables it.
  public boolean connected = false;
  public final HashSet connectedPeers = new HashSet();
  public long nextPingAt = -1;
  public final HashSet pendingPeers = new HashSet();
  public final HashSet failedPeers = new HashSet();

  /**
   * Keeps the order of first appearance and drops empty and repeated ids; a null array gives an
   * empty list. For example ["a","","a","b"] becomes ["a","b"].
   */
  public static ArrayList parseParticipants(org.json.JSONArray arr) {
    ArrayList out = new ArrayList();
    if (arr == null) return out;
    for (int i = 0; i < arr.length(); i++) {
      String p = arr.optString(i, null);
      if (p != null && !p.isEmpty() && !out.contains(p)) out.add(p);
    }
    return out;
  }

  // Resolve the participant id for a signaling message — prefers `participant`,
  // falls back to `user_id`.
  public static String participantOf(org.json.JSONObject o) {
    String p = o.optString("participant", "");
    // An empty participant field also falls back; when both fields are missing the result is the
    // empty string.
    return p.isEmpty() ? o.optString("user_id", "") : p;
  }

  /**
   * Builds the full call_media message first, then sends it only on the first call or when a flag
   * or the screen track differs from the last values sent. For example, toggling mic off and back
   * on sends twice, while a repeat call with no change sends nothing.
   */
  public final void sendMediaState() {
    org.json.JSONObject j = newCallMessage("call_media");
    try {
      j.put("mic", micOn);
    } catch (org.json.JSONException ignored) {
    }
    try {
      j.put("cam", camOn);
    } catch (org.json.JSONException ignored) {
    }
    try {
      j.put("screen", screenOn);
    } catch (org.json.JSONException ignored) {
    }
    // The track is treated as null whenever screen sharing is off, so a leftover screenTrack is
    // neither sent nor compared.
    String track = screenOn ? screenTrack : null;
    if (track != null) {
      try {
        j.put("screen_track", track);
      } catch (org.json.JSONException ignored) {
      }
    }
    boolean same = mediaSent
        && lastMicOn == micOn
        && lastCamOn == camOn
        && lastScreenOn == screenOn
        && (track == null ? lastScreenTrack == null : track.equals(lastScreenTrack));
    if (same) return;
    mediaSent = true;
    lastMicOn = micOn;
    lastCamOn = camOn;
    lastScreenOn = screenOn;
    lastScreenTrack = track;
    send(j);
  }

  public final void removeAllPeers() {
    // Iterates over a copy of the keys because removePeer removes entries from peers during the
    // loop.
    for (String pid : new ArrayList<>(peers.keySet())) removePeer(pid);
  }

  /**
   * Drops the id from every per-peer collection in this session, then closes the listener. An
   * unknown id only clears the collections.
   */
  public final void removePeer(String pid) {
    SignalListener listener = peers.remove(pid);
    peerStates.remove(pid);
    peerMedia.remove(pid);
    pendingPeers.remove(pid);
    failedPeers.remove(pid);
    if (listener != null) listener.close();
  }

  /**
   * Asks the engine's platform for a WebRtcPeer, registers it in the engine maps, configures it,
   * schedules its offer retry and wraps it in a PeerCloseHandler. If creation throws, it logs the
   * error, emits call_connect_failed and uses a no-op listener instead. Either way the listener is
   * stored in peers with state NEW and returned.
   */
  public final SignalListener createPeer(String pid, boolean initiator) {
    selfParticipant.compareTo(pid);
    CallEngine ce = host.call;
    SignalListener handler;
    // The labeled block lets the failure path break out, skipping all peer setup while still
    // reaching the shared registration below.
    create: {
      WebRtcPeer peer;
      try {
        peer = ce.platform.createSession(ce.media, ce.iceConfig.iceServers, ce.myPid, pid, initiator, ce.peerListener);
      } catch (Throwable t) {
        android.util.Log.e("NativeCall", "peer " + pid + " failed", t);
        ce.logEvent("peer create failed: " + t, null);
        ce.emitError("call_connect_failed");
        // a failed peer still occupies its slot, as a no-op listener
        handler = new NoOpSignalListener();
        break create;
      }
      ce.peers.put(pid, peer);
      ce.remoteTracks.put(pid, new LinkedHashMap());
      // A peer created before any ICE servers are known is recorded in the engine's pendingPeers.
      if (ce.iceConfig.iceServers.isEmpty()) ce.pendingPeers.add(pid);
      ce.qualityMonitors.put(pid, new CallQualityUtil.QualityMonitor());
      // Each new peer resets every engine endpoint to the new count; adding a third peer calls
      // setResolutionDivisor(3) on all three.
      for (CallEndpoint p : ce.peers.values()) p.setResolutionDivisor(ce.peers.size());
      WebRtcMediaController media = ce.media;
      boolean cellular;
      if (media != null) {
        try {
          // Any failure here leaves cellular off.
          cellular = media.networkMonitor.cellularOnly;
        } catch (Throwable ignored) {
          cellular = false;
        }
      } else {
        cellular = false;
      }
      peer.setCellular(cellular);
      peer.setMeteredHosts(ce.iceConfig.meteredHosts);
      QualityOverride override = ce.quality;
      // The override is applied only when at least one of its fields is set; otherwise the peer
      // keeps its own defaults.
      if (override.maxBps != null || override.constrained || override.codec != null) peer.applyQualityOverride(override);
      ce.logEvent("peer " + pid + " initiator=" + initiator + " polite=" + peer.polite, null);
      ce.scheduleOfferRetry(peer, 0);
      handler = new PeerCloseHandler(ce, peer, pid);
    }
    peers.put(pid, handler);
    peerStates.put(pid, PeerState.NEW);
    // Set once, by the first peer created, even if creating that peer failed.
    if (firstPeerAt < 0) firstPeerAt = System.currentTimeMillis();
    return handler;
  }

  /**
   * Each field is put in its own try, so a failure on one field does not drop the others; device
   * is added only when non-null.
   */
  public final org.json.JSONObject newCallMessage(String type) {
    org.json.JSONObject o = new org.json.JSONObject();
    try {
      o.put("type", type);
    } catch (org.json.JSONException ignored) {
    }
    try {
      o.put("conversation_id", conversationId);
    } catch (org.json.JSONException ignored) {
    }
    try {
      o.put("call_id", callId);
    } catch (org.json.JSONException ignored) {
    }
    if (deviceId != null) {
      try {
        o.put("device", deviceId);
      } catch (org.json.JSONException ignored) {
      }
    }
    return o;
  }

  public final boolean isActive() {
    // Only states 3, 4 and 5 count as active.
    return state == 3 || state == 4 || state == 5;
  }

  /**
   * Does nothing in state 1 or 6. It sends call_leave before tearing down peers. State is set to 6
   * before endCall, so any re-entrant hangUp or handleMessage returns early.
   */
  public final void hangUp(String reason) {
    if (state == 1 || state == 6) return;
    org.json.JSONObject j = newCallMessage("call_leave");
    try {
      j.put("reason", "hangup");
    } catch (org.json.JSONException ignored) {
    }
    send(j);
    removeAllPeers();
    state = 6;
    observer.engine.endCall(reason);
    observer.onStateChanged();
  }

  /**
   * Handle a signaling message from the server.
   */
  public final void handleMessage(org.json.JSONObject msg) {
    if (state == 1 || state == 6) return;
    String type = msg.optString("type", "");
    if (!type.startsWith("call_")) return;
    // Messages with no call_id, or a null one, are accepted; a present call_id must equal this
    // session's.
    if (msg.has("call_id") && !msg.isNull("call_id")) {
      if (!callId.equals(msg.optString("call_id"))) return;
    }

    String selfParticipant = this.selfParticipant;
    TreeMap<String, SignalListener> peers = this.peers;
    switch (type) {
      case "call_state":
        // membership snapshot: new participants get a peer, missing ones are pruned.
        ArrayList next = parseParticipants(msg.optJSONArray("participants"));
        // A snapshot is accepted when it is empty, when selfParticipant is null, or when it lists
        // this participant or the bare user id. Any other snapshot is ignored entirely, and the
        // pending timer is left set.
        if (next.isEmpty() || selfParticipant == null || next.contains(selfParticipant) || next.contains(userId)) {
          pendingTimeoutAt = -1;
          retryCount = 0;
          if (msg.has("media") && !msg.isNull("media")) this.media = msg.optString("media", this.media);
          if (msg.has("started_at")) this.startedAt = msg.optLong("started_at", this.startedAt);
          participants = parseParticipants(msg.optJSONArray("participants"));
          ArrayList currentPeers = participants;
          // First snapshot: create initiator peers in sorted order (keeping any peer an earlier
          // offer created), announce local media, then start the 30 s join deadline.
          if (!joined) {
            joined = true;
            ArrayList fresh = new ArrayList(currentPeers);
            Collections.sort(fresh);
            for (Object o : fresh) {
              String pid = (String) o;
              if (!pid.equals(selfParticipant) && !peers.containsKey(pid)) createPeer(pid, /*initiator=*/true);
            }
            sendMediaState();
            joinDeadline = System.currentTimeMillis() + 30000;
          } else {
            // Later snapshots first remove peers no longer listed, then create initiator peers for
            // new ids in sorted order.
            for (String pid : new ArrayList<>(peers.keySet())) {
              if (!currentPeers.contains(pid)) removePeer(pid);
            }
            ArrayList fresh = new ArrayList(currentPeers);
            Collections.sort(fresh);
            for (Object o : fresh) {
              String pid = (String) o;
              if (!pid.equals(selfParticipant) && !peers.containsKey(pid)) createPeer(pid, /*initiator=*/true);
            }
          }
          updateState();
          observer.onStateChanged();
        }
        break;
      case "call_peer_joined":
        // Join and leave notices are ignored until the first call_state has set joined.
        if (!joined) break;
        String joinedPid = participantOf(msg);
        if (joinedPid.equals(selfParticipant)) break;
        // Uses the message's own list when present, otherwise a copy of the current list, and
        // appends the joiner if it is not already there.
        ArrayList withJoiner = msg.has("participants")
            ? parseParticipants(msg.optJSONArray("participants"))
            : new ArrayList(participants);
        if (!withJoiner.contains(joinedPid) && !joinedPid.isEmpty()) withJoiner.add(joinedPid);
        this.participants = withJoiner;
        for (String pid : new ArrayList<>(peers.keySet())) {
          if (!withJoiner.contains(pid)) removePeer(pid);
        }
        // peers for newcomers are created in sorted order, not as initiator.
        ArrayList sorted = new ArrayList(withJoiner);
        Collections.sort(sorted);
        for (Object o : sorted) {
          String pid = (String) o;
          if (!pid.equals(selfParticipant) && !peers.containsKey(pid)) createPeer(pid, /*initiator=*/false);
        }
        updateState();
        observer.onStateChanged();
        break;
      case "call_peer_left":
        if (!joined) break;
        String leftPid = participantOf(msg);
        // A full list replaces membership and prunes every peer not in it; without a list, only
        // the leaving id is removed.
        if (msg.has("participants")) {
          ArrayList remaining = parseParticipants(msg.optJSONArray("participants"));
          this.participants = remaining;
          for (String pid : new ArrayList<>(peers.keySet())) {
            if (!remaining.contains(pid)) removePeer(pid);
          }
        } else {
          participants.remove(leftPid);
          if (peers.containsKey(leftPid)) removePeer(leftPid);
        }
        updateState();
        observer.onStateChanged();
        break;
      case "call_media":
        String mediaPeer = participantOf(msg);
        // Media updates from this participant, or with no resolvable sender, are ignored.
        if (mediaPeer.isEmpty() || mediaPeer.equals(selfParticipant)) break;
        String track = msg.isNull("screen_track") ? null : msg.optString("screen_track", null);
        // Missing fields default to mic on, cam off and screen off; an empty screen_track becomes
        // null.
        boolean mic = msg.optBoolean("mic", true);
        boolean cam = msg.optBoolean("cam", false);
        boolean screen = msg.optBoolean("screen", false);
        track = (track == null || track.isEmpty()) ? null : track;
        PeerMediaState mediaState = new PeerMediaState(mic, cam, screen, track);
        peerMedia.put(mediaPeer, mediaState);
        CallEngine engine = observer.engine;
        engine.logEvent("peer_media peer=" + mediaPeer + " mic=" + mic + " cam=" + cam + " screen=" + screen + " track=" + track, null);
        // publishState runs only while the engine has a session, but observers are notified either
        // way.
        if (engine.session != null) engine.publishState();
        observer.onStateChanged();
        break;
      case "call_signal":
        String from = msg.optString("from", "");
        String kind = msg.optString("kind", "");
        // Signals from no sender or from this participant are dropped. A "to" naming someone else
        // is dropped too, while an empty or absent "to" is accepted.
        if (from.isEmpty() || from.equals(selfParticipant)) break;
        if (msg.has("to") && !msg.isNull("to")) {
          String to = msg.optString("to", "");
          if (!to.isEmpty() && !to.equals(selfParticipant)) break;
        }
        org.json.JSONObject data = msg.optJSONObject("data");
        // A missing data object is replaced with an empty one, so onMessage never receives null.
        if (data == null) data = new org.json.JSONObject();
        SignalListener listener = peers.get(from);
        // An unknown sender gets a new non-initiator peer only for an "offer"; any other kind from
        // an unknown sender is dropped.
        if (listener == null) {
          if (!"offer".equals(kind)) break;
          if (!participants.contains(from)) participants.add(from);
          listener = createPeer(from, /*initiator=*/false);
        }
        listener.onMessage(kind, data);
        updateState();
        observer.onStateChanged();
        break;
      case "call_state_pending":
        // The timer is armed only when none is pending, so repeated pending messages do not push
        // the deadline later. With retryCount 0 the index is 0, giving now + 2000 ms; with
        // retryCount 7 the index is min(7, 2) = 2, giving 8000 ms.
        if (pendingTimeoutAt < 0) {
          long now = System.currentTimeMillis();
          // Exponential backoff: 2s→4s→8s (cap at 8s)
          int step = Math.min(retryCount, RETRY_DELAYS_MS.length - 1);
          long delay = RETRY_DELAYS_MS[step];
          pendingTimeoutAt = now + delay;
        }
        break;
      case "call_ended":
        // A remote end tears down like hangUp but sends no call_leave, and passes the reason
        // "remote".
        pendingTimeoutAt = -1;
        removeAllPeers();
        state = 6;
        observer.engine.endCall("remote");
        observer.onStateChanged();
        break;
    }
  }

  /**
   * Runs only while joined and in a state other than 1, 5 or 6. It picks 3 when there are no peers
   * and 4 when there is at least one; for example, the last peer leaving moves state 4 back to 3.
   */
  public final void updateState() {
    if (state == 5 || state == 6
        || state == 1 || !joined) return;
    state = peers.isEmpty() ? 3 : 4;
  }

  /**
   * Notifies peers in failed or disconnected state. Returns their participant ids.
   */
  public final ArrayList collectFailedPeers() {
    // Peers with no recorded state are skipped; onReady is called on each failed or disconnected
    // listener before its id is collected.
    ArrayList out = new ArrayList();
    for (Map.Entry<String, SignalListener> e : peers.entrySet()) {
      PeerState st = (PeerState) peerStates.get(e.getKey());
      if (st == PeerState.FAILED || st == PeerState.DISCONNECTED) {
        e.getValue().onReady();
        out.add(e.getKey());
      }
    }
    return out;
  }

  public final void send(org.json.JSONObject json) {
    ((SignalSocket) transport).send(json);
  }

  /**
   * Set local media state (mic/cam/screen). Sends it to peers while joined and active.
   */
  public final void setLocalMedia(boolean mic, boolean cam, boolean screen, String track) {
    micOn = mic;
    camOn = cam;
    screenOn = screen;
    screenTrack = screen ? track : null;
    // Changes made before joining are stored but not sent; the first accepted call_state then
    // sends them through sendMediaState.
    if (joined && isActive()) sendMediaState();
    observer.onStateChanged();
  }
}

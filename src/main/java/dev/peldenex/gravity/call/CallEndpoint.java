package dev.peldenex.gravity.call;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;

import app.call.HandoffReporter;
import app.call.PeerBinding;
import app.call.QualityOverride;
import app.call.SignalListener;

/**
 * Every default method is a no-op or returns an empty or null value; implementations override what
 * they support.
 */
public interface CallEndpoint extends SignalListener {
  void setIceServers(List<PeerConnection.IceServer> list);

  boolean isActive();

  String getLocalId();

  void setListener(PeerBinding listener);

  /**
   * Reports only the local id, with null as the second argument.
   */
  default void sendTo(HandoffReporter reporter) {
    reporter.reportHandoff(getLocalId(), null);
  }

  void setLocalTrack(VideoTrack track);

  void addRemoteTrack(VideoTrack track, String sink, boolean fillHint);

  void setUser(ee.forgr.capacitor.social.login.SpeakingLevelHolder listener);

  void setBitrate(int max);

  /**
   * The default is null, not an empty list, so callers must check for null.
   */
  default List<String> getParticipants() {
    return null;
  }

  default void onPeerCount(int count) {
  }

  default void onCallStarted() {
  }

  default void onCallStopped() {
  }

  default void setRelayOnly(boolean on) {
  }

  default void onReconnect() {
  }

  default void applyQualityOverride(QualityOverride policy) {
  }

  default void setCodecFilter(Set<String> codecs) {
  }

  /**
   * The default is the shared empty list, which cannot be modified.
   */
  default List<PeerInfo> getPeerInfo() {
    return Collections.EMPTY_LIST;
  }

  /**
   * Per-peer stats snapshot, or null when none is available.
   */
  default JSONObject getStats() {
    return null;
  }

  boolean isConnected();

  final class PeerInfo {
    public final String id;
    public final boolean audioOn;
    public final boolean videoOn;
    public final String label;

    public PeerInfo(String id, boolean audioOn, boolean videoOn, String label) {
      this.id = id;
      this.audioOn = audioOn;
      // label must be non-null; an empty label is stored as "-".
      this.label = label.isEmpty() ? "-" : label;
      this.videoOn = videoOn;
    }

    @Override
    public final String toString() {
      return id + ":" + label;
    }
  }

  void hangUpAll();

  interface EventSink {
    void onBitrate(int start, int ceiling, String peerId, String reason);

    void onSdp(String peerId, String kind, JSONObject data);

    void onLink(String peerId, boolean relay, boolean metered, boolean cellular, String via, boolean forced);

    void onTrack(String peerId, MediaStreamTrack track, boolean added);

    void onIceState(String peerId, String iceState);

    void onIceCandidate(String peerId, JSONObject data);

    void onConnectionState(String peerId, CallSession.PeerState state, String name);

    void log(String line, JSONObject extra);

    /** Runs the task on the engine's worker, where every other callback must run. */
    void post(Runnable task);
  }
}

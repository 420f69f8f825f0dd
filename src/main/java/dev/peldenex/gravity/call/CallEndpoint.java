/*
 * Defines the contract for one remote peer connection in a call, on top of the signaling-message
 * handling it inherits from SignalListener. Most optional features (relay forcing, cellular and
 * metered hints, quality overrides, stats, senders) have do-nothing defaults, so an implementation
 * overrides only what it supports. SenderInfo is an immutable description of one outgoing sender.
 * EventSink is the callback side: connection, ICE, SDP, track and bitrate events flow back through
 * it, and post moves work onto the engine's worker.
 */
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

public interface CallEndpoint extends SignalListener {
  void setIceServers(List<PeerConnection.IceServer> list);

  boolean isNegotiated();

  String getPeerId();

  void requestStats(PeerBinding binding);

  /**
   * Reports only the peer id, with null as the second argument.
   */
  default void checkHandoff(HandoffReporter reporter) {
    reporter.reportHandoff(getPeerId(), null);
  }

  void removeLocalTrack(VideoTrack track);

  void addLocalTrack(VideoTrack track, String streamId, boolean isScreen);

  void pollAudioLevel(ee.forgr.capacitor.social.login.SpeakingLevelHolder listener);

  /**
   * CallSession calls this on every engine endpoint each time a peer is created, passing the
   * current peer count as the divisor.
   */
  void setResolutionDivisor(int divisor);

  /**
   * The default returns null rather than an empty list, so callers must check for null.
   */
  default List<String> getCodecNames() {
    return null;
  }

  default void setCaptureHeight(int height) {
  }

  default void onCallStarted() {
  }

  default void forceRelay() {
  }

  default void setCellular(boolean cellular) {
  }

  default void releaseRelay() {
  }

  default void applyQualityOverride(QualityOverride policy) {
  }

  default void setMeteredHosts(Set<String> hosts) {
  }

  default List<SenderInfo> getSenders() {
    // Returns the shared immutable empty list, so callers must not add to the result.
    return Collections.EMPTY_LIST;
  }

  /**
   * Per-peer stats snapshot, or null when none is available.
   */
  default JSONObject getStats() {
    return null;
  }

  boolean isNegotiating();

  final class SenderInfo {
    public final String kind;
    public final boolean enabled;
    public final boolean active;
    public final String direction;

    public SenderInfo(String kind, boolean enabled, boolean active, String direction) {
      this.kind = kind;
      this.enabled = enabled;
      // direction must be non-null; an empty direction is stored as "-".
      this.direction = direction.isEmpty() ? "-" : direction;
      this.active = active;
    }

    @Override
    public final String toString() {
      // Produces "kind:direction", for example "audio:-" when the direction was given as an empty
      // string.
      return kind + ":" + direction;
    }
  }

  void retryOffer();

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

// Stands in for the WebRTC engine (org.webrtc): a peer connection that negotiates but moves no media.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SDP text is built from the transceivers, descriptions move the signalling state, one loopback
 * candidate is gathered, and ICE "connects" once both descriptions and a remote candidate are in.
 * No packet is sent, so the rtp counters in getStats stay 0.
 * <p>
 * Threading: state changes at once, under this object's lock, in the calling thread. Every
 * callback (SdpObserver, Observer, RTCStatsCollectorCallback) is queued to one daemon thread,
 * "webrtc-signaling", shared by all connections, and runs there in the order of the calls that
 * caused it, as the real engine calls observers on its signalling thread. So a test can wait for
 * all earlier callbacks by waiting for a later one, such as a getStats delivery.
 */
public class PeerConnection {
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }
    public enum BundlePolicy { MAXBUNDLE }
    public enum RtcpMuxPolicy { REQUIRE }
    public enum IceTransportsType { RELAY, ALL }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, CLOSED }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public static class IceServer {
        public final List<String> urls;

        IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;

            Builder(List<String> urls) {
                this.urls = urls;
            }

            /**
             * Username and password are dropped, so the built IceServer keeps only its URLs;
             * WebRTC's IceServer keeps both for TURN authentication.
             */
            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onConnectionChange(PeerConnectionState newState) {}
        default void onTrack(RtpTransceiver transceiver) {}
        default void onRemoveTrack(RtpReceiver receiver) {}
    }

    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "webrtc-signaling");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger PORTS = new AtomicInteger(50000);
    // SDP direction lines, indexed by send bit 1 | receive bit 2 (the direction enum's ordinal).
    private static final List<String> DIRECTIONS =
        Arrays.asList("a=inactive", "a=sendonly", "a=recvonly", "a=sendrecv");

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private RTCConfiguration config;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    // The mids of the last description set, in m= section order.
    private List<String> mids = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    // ICE ufrag (first 8 characters) and password; restartIce renews it.
    private String ice = UUID.randomUUID().toString();
    private boolean gathered;
    private IceCandidate localCandidate;
    private String localUrl;
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final int port = PORTS.getAndIncrement();
    private final long sessionId = System.nanoTime();
    private int sessionVersion;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
    }

    private static void post(Runnable callback) {
        SIGNALING.execute(callback);
    }

    // Bitrate limits only shape media, which this stand-in does not send; the bandwidth estimator
    // logs them to the injected logger, as the engine's does.
    public boolean setBitrate(Integer min, Integer current, Integer max) {
        Loggable logger = PeerConnectionFactory.options.injectableLogger;
        if (logger != null) logger.onLogMessage("(send_side_bandwidth_estimation.cc:1): SetBitrates min=" + min
            + " start=" + current + " max=" + max, Logging.Severity.LS_INFO, "send_side_bandwidth_estimation.cc");
        return true;
    }

    public synchronized boolean setConfiguration(RTCConfiguration config) {
        // Accepts any change; WebRTC's setConfiguration returns false for changes it cannot apply
        // after creation, such as a new bundle or rtcp-mux policy.
        this.config = config;
        return true;
    }

    /** New ICE credentials for the next offer; a new candidate follows its local description. */
    public synchronized void restartIce() {
        // No callback follows here; WebRTC also fires onRenegotiationNeeded after restartIce, as
        // after addTrack and removeTrack, and this class never calls it.
        ice = UUID.randomUUID().toString();
        gathered = false;
    }

    /** Reuses a transceiver the remote side created that never sent, else adds one. */
    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        MediaStreamTrack.MediaType type = track instanceof VideoTrack
            ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
        // A track that already has a sender gets a second one here; WebRTC's addTrack throws
        // IllegalStateException for a track it already sends.
        RtpTransceiver transceiver = null;
        for (RtpTransceiver t : transceivers) {
            if (transceiver == null && t.type == type && !t.sender.used) transceiver = t;
        }
        if (transceiver == null) {
            transceivers.add(transceiver = new RtpTransceiver(type, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
        }
        transceiver.sender.track = track;
        transceiver.sender.used = true;
        transceiver.sender.streamId = streamIds.isEmpty() ? "-" : streamIds.get(0);
        transceiver.direction = RtpTransceiver.RtpTransceiverDirection.values()[transceiver.direction.ordinal() | 1];
        return transceiver.sender;
    }

    public synchronized boolean removeTrack(RtpSender sender) {
        for (RtpTransceiver t : transceivers) {
            if (t.sender != sender || sender.track == null) continue;
            sender.track = null;
            t.direction = RtpTransceiver.RtpTransceiverDirection.values()[t.direction.ordinal() & 2];
            return true;
        }
        return false;
    }

    public synchronized List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    public synchronized List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver t : transceivers) senders.add(t.sender);
        return senders;
    }

    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        // The constraints are ignored; in WebRTC, OfferToReceiveAudio and OfferToReceiveVideo
        // constraints can add receive-only sections to the offer.
        create(observer, true);
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        create(observer, false);
    }

    private synchronized void create(SdpObserver sdpObserver, boolean offer) {
        if (offer ? signalingState == SignalingState.CLOSED : signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            String error = "cannot create an " + (offer ? "offer" : "answer") + " in state " + signalingState;
            post(() -> sdpObserver.onCreateFailure(error));
            return;
        }
        SessionDescription description = new SessionDescription(
            offer ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER, sdp(offer));
        post(() -> sdpObserver.onCreateSuccess(description));
    }

    /**
     * One m= section a transceiver: an offer keeps the negotiated order and appends new
     * transceivers (with fresh mids); an answer follows the remote offer, with the direction and
     * codecs both sides allow. Codecs are the transceiver's preferences, else the factory's.
     */
    private String sdp(boolean offer) {
        if (offer) {
            int next = 0;
            for (RtpTransceiver t : transceivers) {
                try { if (t.mid != null) next = Math.max(next, Integer.parseInt(t.mid) + 1); }
                catch (NumberFormatException ignored) {}
            }
            for (RtpTransceiver t : transceivers) if (t.mid == null) t.mid = String.valueOf(next++);
        }
        List<RtpTransceiver> sections = new ArrayList<>();
        for (String mid : mids) {
            for (RtpTransceiver t : transceivers) if (mid.equals(t.mid)) sections.add(t);
        }
        if (offer) for (RtpTransceiver t : transceivers) if (!sections.contains(t)) sections.add(t);
        StringBuilder b = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(sessionVersion++)
            .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (RtpTransceiver t : sections) b.append(' ').append(t.mid);
        for (RtpTransceiver t : sections) {
            int direction = t.direction.ordinal();
            if (!offer) direction &= (t.remoteDirection & 1) << 1 | (t.remoteDirection & 2) >> 1;
            boolean audio = t.type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
            List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>(t.preferences != null ? t.preferences
                : ((direction & 1) != 0 ? factory.getRtpSenderCapabilities(t.type)
                : factory.getRtpReceiverCapabilities(t.type)).codecs);
            if (!offer) codecs.removeIf(c -> t.remoteCodecs.stream().noneMatch(c.name::equalsIgnoreCase));
            int firstType = audio ? 111 : 96;
            b.append("\r\nm=").append(audio ? "audio" : "video").append(" 9 UDP/TLS/RTP/SAVPF");
            for (int i = 0; i < codecs.size(); i++) b.append(' ').append(firstType + i);
            // No a=fingerprint line is written, while WebRTC's descriptions always carry a DTLS
            // fingerprint.
            b.append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(t.mid).append("\r\na=ice-ufrag:").append(ice, 0, 8)
                .append("\r\na=ice-pwd:").append(ice.substring(9).replace("-", ""))
                .append("\r\na=setup:").append(offer ? "actpass" : "active").append("\r\n").append(DIRECTIONS.get(direction));
            if (t.sender.track != null) {
                b.append("\r\na=msid:").append(t.sender.streamId).append(' ').append(t.sender.track.id());
            }
            b.append("\r\na=rtcp-mux");
            for (int i = 0; i < codecs.size(); i++) {
                RtpCapabilities.CodecCapability c = codecs.get(i);
                b.append("\r\na=rtpmap:").append(firstType + i).append(' ').append(c.name).append(audio ? "/48000/2" : "/90000");
                char separator = ' ';
                if (!c.parameters.isEmpty()) b.append("\r\na=fmtp:").append(firstType + i);
                for (Map.Entry<String, String> p : c.parameters.entrySet()) {
                    b.append(separator).append(p.getKey()).append('=').append(p.getValue());
                    separator = ';';
                }
            }
        }
        return b.append("\r\n").toString();
    }

    // One m= section of a description set on this connection.
    private static final class Section {
        final MediaStreamTrack.MediaType type;
        String mid;
        String trackId;
        int direction = 3;
        final List<String> codecs = new ArrayList<>();

        Section(boolean audio) {
            type = audio ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
        }
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        Section s = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) sections.add(s = new Section(line.startsWith("m=audio")));
            else if (s == null) continue;
            else if (line.startsWith("a=mid:")) s.mid = line.substring(6);
            else if (line.startsWith("a=msid:")) s.trackId = line.substring(line.indexOf(' ') + 1);
            else if (line.startsWith("a=rtpmap:")) s.codecs.add(line.substring(line.indexOf(' ') + 1, line.indexOf('/')));
            else if (DIRECTIONS.contains(line)) s.direction = DIRECTIONS.indexOf(line);
        }
        return sections;
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription description) {
        apply(observer, description, true);
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription description) {
        apply(observer, description, false);
    }

    /**
     * Checks the text and the signalling state, ties each m= section to a transceiver (a remote
     * offer takes an unused local one of its kind, or adds a receive-only one), records what the
     * remote side sends (onTrack / onRemoveTrack), then gathers and connects when it can.
     */
    private synchronized void apply(SdpObserver sdpObserver, SessionDescription description, boolean local) {
        boolean offer = description.type == SessionDescription.Type.OFFER;
        SignalingState own = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState other = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        // Only the leading v=0 is checked; WebRTC's parser rejects malformed lines and a
        // description without a DTLS fingerprint.
        String reason = !description.description.startsWith("v=0") ? "failed to parse the session description"
            : (offer ? signalingState != SignalingState.STABLE && signalingState != own : signalingState != other)
            ? "called in wrong state: " + signalingState : null;
        if (reason != null) {
            String error = "Failed to set " + (local ? "local " : "remote ")
                + description.type.name().toLowerCase() + " sdp: " + reason;
            post(() -> sdpObserver.onSetFailure(error));
            return;
        }
        List<String> order = new ArrayList<>();
        List<Runnable> trackEvents = new ArrayList<>();
        for (Section s : parse(description.description)) {
            RtpTransceiver transceiver = null;
            for (RtpTransceiver t : transceivers) if (s.mid.equals(t.mid)) transceiver = t;
            if (transceiver == null && !local && offer) {
                for (RtpTransceiver t : transceivers) {
                    if (transceiver == null && t.mid == null && t.type == s.type) transceiver = t;
                }
                if (transceiver == null) {
                    transceivers.add(transceiver = new RtpTransceiver(s.type, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
                }
                transceiver.mid = s.mid;
            }
            if (transceiver == null) continue;
            order.add(s.mid);
            if (!offer) transceiver.sender.codecs = s.codecs;
            if (local) continue;
            RtpTransceiver t = transceiver;
            boolean sending = (s.direction & 1) != 0;
            t.remoteDirection = s.direction;
            t.remoteCodecs = s.codecs;
            if (sending && !t.receiving) {
                String id = s.trackId != null ? s.trackId : UUID.randomUUID().toString();
                t.receiver.track = s.type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? new VideoTrack(id) : new AudioTrack(id);
                trackEvents.add(() -> observer.onTrack(t));
            } else if (!sending && t.receiving) {
                trackEvents.add(() -> observer.onRemoveTrack(t.receiver));
            }
            t.receiving = sending;
        }
        mids = order;
        if (local) localDescription = description;
        else remoteDescription = description;
        SignalingState before = signalingState;
        SignalingState state = signalingState = offer ? own : SignalingState.STABLE;
        if (state != before) post(() -> observer.onSignalingChange(state));
        trackEvents.forEach(PeerConnection::post);
        post(sdpObserver::onSetSuccess);
        if (local && !gathered) gather();
        connect();
    }

    // One candidate on 127.0.0.1: host, or relay (through the first TURN server) when relay-only.
    private void gather() {
        // onIceGatheringChange is never called here; WebRTC reports GATHERING and then COMPLETE
        // around its candidates.
        String turn = null;
        for (IceServer server : config.iceServers) {
            for (String url : server.urls) if (turn == null && url.startsWith("turn")) turn = url;
        }
        boolean relay = config.iceTransportsType == IceTransportsType.RELAY;
        if (mids.isEmpty() || relay && turn == null) return;
        gathered = true;
        localUrl = relay ? turn : null;
        IceCandidate candidate = localCandidate = new IceCandidate(mids.get(0), 0, "candidate:1 1 udp "
            + (relay ? "41885439" : "2122260223") + " 127.0.0.1 " + port + " typ " + (relay ? "relay" : "host")
            + " generation 0 ufrag " + ice.substring(0, 8));
        post(() -> observer.onIceCandidate(candidate));
    }

    private void connect() {
        if (iceState != IceConnectionState.NEW || localCandidate == null || remoteDescription == null
                || remoteCandidates.isEmpty()) return;
        iceState = IceConnectionState.CONNECTED;
        post(() -> {
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            observer.onConnectionChange(PeerConnectionState.CONNECTING);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        });
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    /** False before a remote description or for a line that is not "candidate:... typ ...". */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || !candidate.sdp.matches("candidate:\\S+ \\d+ \\S+ \\d+ \\S+ \\d+ typ .*")) return false;
        remoteCandidates.add(candidate);
        connect();
        return true;
    }

    public synchronized void close() {
        if (signalingState == SignalingState.CLOSED) return;
        signalingState = SignalingState.CLOSED;
        iceState = IceConnectionState.CLOSED;
        post(() -> {
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        });
    }

    public void dispose() {
        // Only closes; WebRTC's dispose also disposes the senders, receivers and transceivers and
        // frees the native connection.
        close();
    }

    /**
     * The transport, the candidates and a pair for each remote candidate (the newest one is
     * selected once connected), the negotiated codec and an rtp entry for each sending or
     * receiving transceiver.
     */
    public synchronized void getStats(RTCStatsCollectorCallback callback) {
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        Map<String, Object> transport = members();
        stats.put("T01", new RTCStats("transport", transport));
        if (localCandidate != null) {
            Map<String, Object> local = candidateMembers(localCandidate);
            if (localUrl != null) local.putAll(members("url", localUrl, "relayProtocol", "udp"));
            stats.put("IL", new RTCStats("local-candidate", local));
            boolean connected = iceState == IceConnectionState.CONNECTED;
            for (int i = 0; i < remoteCandidates.size(); i++) {
                boolean selected = connected && i == remoteCandidates.size() - 1;
                stats.put("IR" + i, new RTCStats("remote-candidate", candidateMembers(remoteCandidates.get(i))));
                stats.put("CP" + i, new RTCStats("candidate-pair", members("transportId", "T01",
                    "localCandidateId", "IL", "remoteCandidateId", "IR" + i, "state", connected ? "succeeded" : "in-progress",
                    "nominated", selected, "bytesSent", 0L, "bytesReceived", 0L)));
                if (selected) transport.put("selectedCandidatePairId", "CP" + i);
            }
        }
        for (RtpTransceiver t : transceivers) {
            String kind = t.type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video";
            Map<String, Object> codec = members();
            if (!t.sender.codecs.isEmpty()) {
                codec.put("codecId", "CO" + t.mid);
                stats.put("CO" + t.mid, new RTCStats("codec",
                    members("mimeType", kind + "/" + t.sender.codecs.get(0))));
            }
            if (t.mid != null && t.sender.track != null && (t.direction.ordinal() & 1) != 0) {
                Map<String, Object> out = members("kind", kind, "mid", t.mid, "ssrc", t.ssrc, "bytesSent", 0L, "packetsSent", 0L);
                out.putAll(codec);
                stats.put("OT" + t.mid, new RTCStats("outbound-rtp", out));
            }
            if (t.receiving) {
                Map<String, Object> in = members("kind", kind, "mid", t.mid, "trackIdentifier", t.receiver.track.id(),
                    "bytesReceived", 0L, "packetsReceived", 0L, "packetsLost", 0L);
                in.putAll(codec);
                stats.put("IT" + t.mid, new RTCStats("inbound-rtp", in));
            }
        }
        RTCStatsReport report = new RTCStatsReport(stats);
        post(() -> callback.onStatsDelivered(report));
    }

    // "candidate:<foundation> <component> <protocol> <priority> <address> <port> typ <type> ..."
    private static Map<String, Object> candidateMembers(IceCandidate candidate) {
        String[] p = candidate.sdp.split(" ");
        return members("transportId", "T01", "protocol", p[2], "address", p[4], "port", Integer.parseInt(p[5]),
            "candidateType", p[7]);
    }

    private static Map<String, Object> members(Object... keysAndValues) {
        Map<String, Object> members = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) members.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return members;
    }
}

/*
 * Wraps one WebRTC peer connection of a call and keeps its sending side tuned. The constructor
 * builds the connection with an inner observer, adds the initial tracks, caps their encodings,
 * ranks the video codecs and hands offer scheduling to an OfferNegotiator built with this peer.
 * Quality inputs all end in retuneBitrate, which reapplies per-sender encodings and the
 * connection-wide bitrate; these inputs are tier, capture height, resolution divisor and a set
 * answer. Stats pass through two static steps: collectStats reduces a report to a StatsSample, and
 * buildStatsJson turns that sample into rates against a StatsBaseline, which it then advances.
 * Entry points such as the signaling, track and retune methods return early once the volatile
 * closed flag is set by close.
 */
package dev.peldenex.gravity.call;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpCapabilities;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

import app.call.BitrateLimits;
import app.call.CodecUtils;
import app.call.FrameSizeUpdateTask;
import app.call.HandoffReporter;
import app.call.HandoffStatsCallback;
import app.call.HardwareCodecs;
import app.call.LinkDecision;
import app.call.LinkState;
import app.call.OfferNegotiator;
import app.call.PeerBinding;
import app.call.QualityOverride;
import app.call.StatsReportCallback;

/**
 * The engine's {@link CallEndpoint}: one peer of the call. Owns its own
 * {@link PeerConnection}, the sender tuning (bitrate caps, scaling, codec
 * preferences), stats collection and its own {@link OfferNegotiator}.
 */
public final class WebRtcPeer implements CallEndpoint {
    /**
     * Ranked video codec names with FEC entries left out and case-insensitive duplicates dropped.
     * Null until applyCodecPreferences first succeeds; getCodecNames hands out a copy.
     */
    public ArrayList<String> codecNames;
    /**
     * Last camera cap written by applyCameraEncoding, null until a camera sender has been tuned;
     * while it is null, getStats falls back to the tier or BitrateLimits value.
     */
    public Integer cameraBitrate;
    /**
     * Last screen cap written by applyScreenEncoding, null until a screen sender has been tuned.
     */
    public Integer screenBitrate;
    /**
     * Last scaleResolutionDownBy written to camera encodings; while it is null, getStats
     * recomputes it with the same formula.
     */
    public Double scale;
    /**
     * Codec of the first camera sender found by the last retuneBitrate, or null when there was
     * none; getStats uses it for its fallback limits.
     */
    public String preferredCodec;
    /**
     * Link policy state: the constructor starts it disconnected and inactive, and
     * applyQualityOverride feeds it the tier's constrained flag before evaluating it.
     */
    public final LinkState linkState;
    /**
     * Stored exactly as setMeteredHosts receives it, with null replaced by an empty set.
     */
    public Set<String> meteredHosts = Collections.<String>emptySet();
    /**
     * relayed, metered and viaAddress are reported as they stand by notifyLinkChanged and
     * getStats.
     */
    public boolean relayed = false;
    public boolean metered = false;
    public String viaAddress = null;
    /**
     * Values sent in the last onLink report; notifyLinkIfChanged compares against them so an
     * unchanged link is not reported twice.
     */
    public boolean lastRelayed = false;
    public boolean lastCellular = false;
    public boolean lastConstrained = false;
    /**
     * Copied from the LinkDecision in applyQualityOverride; it starts as linkState.wasActive,
     * which the constructor has just set to false.
     */
    public boolean constrained = false;
    /**
     * When true, every configuration built here allows relay candidates only. forceRelay() sets
     * it and releaseRelay() clears it.
     */
    public boolean forceRelay = false;
    /**
     * Never null: it starts as EMPTY and applyQualityOverride ignores null tiers, so reads such as
     * tierConfig.maxBps need no null check on the tier itself.
     */
    public QualityOverride tierConfig = QualityOverride.EMPTY;
    /**
     * Remote tracks by track id, in arrival order; they are added and removed inside tasks posted
     * by PeerObserver and drained by close.
     */
    public final LinkedHashMap<String, MediaStreamTrack> trackByKey =
        new LinkedHashMap<String, MediaStreamTrack>();
    /**
     * Frame size sink of each remote video track, under the same key as trackByKey; audio tracks
     * have no entry here.
     */
    public final LinkedHashMap<String, VideoSink> sinkByKey =
        new LinkedHashMap<String, VideoSink>();
    /**
     * Volatile so that a close on one thread is seen by checks on other threads; once true it is
     * never reset.
     */
    public volatile boolean closed = false;
    /**
     * Counters from the previous stats poll, advanced by buildStatsJson; a value of -1 means
     * nothing has been seen yet.
     */
    public final StatsBaseline previousStats;
    /**
     * Always at least 1; setResolutionDivisor clamps it.
     */
    public int resolutionDivisor = 1;
    public volatile String previousLocalState = "-";
    public volatile String previousRemoteState = "-";
    public final String peerId;
    /**
     * Computed once from the two ids and passed to the OfferNegotiator.
     */
    public final boolean polite;
    public final EventSink listener;
    public final PeerConnectionFactory factory;
    /**
     * Hardware encoder codec names exactly as HardwareCodecs lists them, or empty without
     * HardwareCodecs; pickCodec upper-cases them before comparing.
     */
    public final Set<String> preferredCodecs;
    /**
     * Upper-cased union of hardware encoder and decoder names, passed to CodecUtils.rankCodecs; it
     * is empty without HardwareCodecs.
     */
    public final Set<String> codecFilter;
    /**
     * Capture height; when the camera scale is computed, a value of zero or below counts as 1080.
     */
    public int maxHeight;
    public boolean cellular;
    /**
     * Private copy of the ICE server list, reused whenever forceRelay or releaseRelay rebuild the
     * configuration.
     */
    public ArrayList<PeerConnection.IceServer> iceServers;
    public final PeerConnection connection;
    public final OfferNegotiator negotiator;

    private static final String TAG = "WebRTCPeer";

    // Debug log line tagged with the peer id.
    public final void logSdpLine(final String line) {
        Log.d(TAG, peerId + ": " + line);
    }

    /**
     * Create the peer connection, bind the initial tracks with their encoding
     * caps and (when {@code doOffer}) start the first offer.
     */
    public WebRtcPeer(PeerConnectionFactory factory, HardwareCodecs hardwareCodecs, int maxHeight,
            boolean cellular, List<PeerConnection.IceServer> iceServers, String localPid, String peerId,
            boolean doOffer, ArrayList<MediaStreamTrack> initialTracks, String streamId,
            EventSink listener) {
        // Fresh link policy: not connected, nothing pending, no attempts yet (time -1) and
        // inactive. Because wasActive is false, the initial bitrate limits below are computed for
        // an unconstrained link.
        LinkState policy = new LinkState();
        policy.connected = false;
        policy.hasPending = false;
        policy.count = 0;
        policy.active = false;
        policy.wasActive = false;
        policy.lastAttemptTime = -1L;
        this.linkState = policy;
        // Every counter starts at -1, so the first buildStatsJson call emits no deltas; the zero
        // timestamp also gives that first call no interval.
        StatsBaseline baseline = new StatsBaseline();
        baseline.timestamp = 0L;
        baseline.outBytes = -1.0;
        baseline.inBytes = -1.0;
        baseline.inPacketsLost = -1.0;
        baseline.inPacketsReceived = -1.0;
        baseline.outPacketsLost = -1.0;
        baseline.outPacketsSent = -1.0;
        baseline.audioOutBytes = -1.0;
        baseline.audioInBytes = -1.0;
        baseline.audioOutEnergy = -1.0;
        baseline.audioInEnergy = -1.0;
        baseline.concealedSamples = -1.0;
        baseline.totalSamplesReceived = -1.0;
        baseline.retransmittedBytesSent = -1.0;
        baseline.outNackCount = -1.0;
        baseline.outPliCount = -1.0;
        baseline.fecPacketsReceived = -1.0;
        baseline.fecPacketsDiscarded = -1.0;
        baseline.inNackCount = -1.0;
        this.previousStats = baseline;
        this.peerId = peerId;
        // Polite only when localPid sorts strictly before peerId; equal strings give false.
        this.polite = localPid.compareTo(peerId) < 0;
        this.listener = listener;
        this.factory = factory;
        // Without HardwareCodecs, preferredCodecs and codecFilter are both this same empty set.
        Set<String> filter = Collections.<String>emptySet();
        this.preferredCodecs = hardwareCodecs == null ? filter : hardwareCodecs.encoderCodecs;
        if (hardwareCodecs != null) {
            LinkedHashSet<String> union = new LinkedHashSet<String>();
            CodecUtils.addUpperCase(union, hardwareCodecs.encoderCodecs);
            CodecUtils.addUpperCase(union, hardwareCodecs.decoderCodecs);
            filter = union;
        }
        this.codecFilter = filter;
        this.maxHeight = maxHeight;
        this.cellular = cellular;
        this.constrained = linkState.wasActive;
        // Copied so that later changes to the caller's list do not reach this peer; null becomes
        // an empty list.
        this.iceServers = iceServers == null ? new ArrayList<PeerConnection.IceServer>()
                : new ArrayList<PeerConnection.IceServer>(iceServers);

        // forceRelay still holds its initial false here, so the first configuration allows every
        // candidate type.
        PeerConnection pc = factory.createPeerConnection(
            createConfiguration(this.iceServers, forceRelay), new PeerObserver());
        // A null connection aborts construction, so the final connection field is never null
        // afterwards.
        if (pc == null) throw new IllegalStateException("createPeerConnection returned null");
        this.connection = pc;

        try {
            // The initial limits use no codec, divisor 1 and wasActive false. Example with assumed
            // limits of max 1,200,000 and min 300,000: the sum plus 200,000 is 1,700,000, so the
            // current bitrate is capped to 1,500,000 while the maximum stays 1,700,000.
            int maxBitrate = BitrateLimits.getMaxBitrate(null, resolutionDivisor, linkState.wasActive);
            int minBitrate = BitrateLimits.getMinBitrate(null, resolutionDivisor, linkState.wasActive);
            int initCurrent = Math.min(1_500_000, maxBitrate + minBitrate + 200_000);
            int initMax = BitrateLimits.getMaxBitrate(null, resolutionDivisor, linkState.wasActive)
                + BitrateLimits.getMinBitrate(null, resolutionDivisor, linkState.wasActive) + 200_000;
            connection.setBitrate(null, initCurrent, initMax);
            // A throwing listener is ignored; any other failure in this block is only logged, and
            // construction goes on.
            try { listener.onBitrate(initCurrent, initMax, peerId, "init"); } catch (Throwable ignored) {}
        } catch (Throwable t) { Log.w(TAG, "setBitrate: " + t); }

        // Every initial track is added under the single stream id streamId.
        for (MediaStreamTrack track : initialTracks) {
            // A failure on one track is logged, and the loop moves on to the next track.
            try {
                RtpSender sender = connection.addTrack(
                    track, Collections.singletonList(streamId));
                // The "screen-" id prefix marks screen tracks; retuneBitrate and getSenders use
                // the same test.
                boolean isScreen = track.id().startsWith("screen-");
                // Audio tracks, and tracks whose sender is null, stay added but get no encoding
                // caps.
                if (sender == null || !(track instanceof VideoTrack)) continue;
                if (isScreen) applyScreenParams(sender);
                else applyCameraParams(sender);
            } catch (Exception e) {
                Log.w(TAG, "addTrack " + track.id() + ": " + e);
            }
        }

        // Runs after all tracks are added, so every video transceiver created above receives the
        // codec order.
        applyCodecPreferences();

        // Created last, so that an offer started here already sees the connection, the added
        // tracks and the codec order.
        this.negotiator = new OfferNegotiator(polite, this);
        if (doOffer) negotiator.offer();
    }

    // ── Stats helpers ───────────────────────────────────────────────────────

    // "address:port" (or "ip") of the candidate stats entry with the given id.
    public static String candidateAddress(String id, Map<String, RTCStats> statsMap) {
        // Uses the address member and falls back to ip. The port is truncated to a whole number,
        // so address h with port 5000.0 gives h:5000; without a port the bare address is returned.
        // A null id, an unknown id or a missing address all give null.
        if (id != null) {
            RTCStats stats = statsMap.get(id);
            if (stats != null && stats.getMembers() != null) {
                Map<String, Object> members = stats.getMembers();
                String address = string("address", members);
                if (address == null) address = string("ip", members);
                if (address != null) {
                    Double port = number("port", members);
                    if (port == null) return address;
                    return address + ":" + (long) port.doubleValue();
                }
            }
        }
        return null;
    }

    /**
     * Reads one non-empty string member from the stats entry with the given id; a null or unknown
     * id gives null.
     */
    public static String candidateField(Map<String, RTCStats> statsMap, String id, String key) {
        if (id != null) {
            RTCStats stats = statsMap.get(id);
            if (stats != null && stats.getMembers() != null) {
                return string(key, stats.getMembers());
            }
        }
        return null;
    }

    // Codec name of the codec stats entry with the given id, without the "video/" prefix.
    public static String codecName(String id, Map<String, RTCStats> statsMap) {
        // A mimeType of video/VP8 gives VP8; a value without a slash is returned whole.
        if (id != null) {
            RTCStats stats = statsMap.get(id);
            if (stats != null && stats.getMembers() != null) {
                String mimeType = string("mimeType", stats.getMembers());
                if (mimeType != null) {
                    int slash = mimeType.indexOf('/');
                    if (slash >= 0) {
                        mimeType = mimeType.substring(slash + 1);
                    }
                    return mimeType;
                }
            }
        }
        return null;
    }

    // Fill the sample from the report: the busiest video/audio streams, the
    // selected candidate pair and the local audio source.
    public static void collectStats(RTCStatsReport report, StatsSample sample) {
        // A report without a stats map leaves the sample untouched.
        Map<String, RTCStats> statsMap = report.getStatsMap();
        if (statsMap == null) return;
        // The best* values hold the byte count of the entry chosen so far in each direction. An
        // entry is chosen when it is the first seen or has strictly more bytes, so ties keep the
        // earlier entry, and a first stream with no byte count is still chosen.
        boolean hasVideoIn = false;
        double bestAudioIn = -1.0;
        double bestVideoIn = -1.0;
        double bestVideoOut = -1.0;
        RTCStats videoOut = null;
        RTCStats videoIn = null;
        RTCStats audioIn = null;
        double videoInBytes = 0.0;
        double videoOutBytes = 0.0;
        boolean hasVideoOut = false;
        for (RTCStats stats : statsMap.values()) {
            String type = stats.getType();
            Map<String, Object> members = stats.getMembers();
            if (members == null) continue;
            // Outbound audio bytes are summed over all audio streams and added to whatever the
            // sample already holds, which is null in a fresh sample.
            if ("outbound-rtp".equals(type)) {
                if ("audio".equals(mediaKind(members))) {
                    Double bytes = number("bytesSent", members);
                    if (bytes != null) {
                        Double previous = sample.audioOutBytes;
                        double sum = previous == null ? 0.0 : previous.doubleValue();
                        sample.audioOutBytes = bytes + sum;
                    }
                    continue;
                }
                // Video bytes are summed over all video senders, while the detailed fields below
                // come only from the busiest one.
                if (!"video".equals(mediaKind(members))) continue;
                Double bytes = number("bytesSent", members);
                if (bytes != null) videoOutBytes = bytes + videoOutBytes;
                double sent = bytes == null ? 0.0 : bytes;
                if (videoOut == null || sent > bestVideoOut) {
                    bestVideoOut = sent;
                    videoOut = stats;
                }
                hasVideoOut = true;
            } else if ("inbound-rtp".equals(type)) {
                String kind = mediaKind(members);
                Double bytes = number("bytesReceived", members);
                double received = bytes == null ? 0.0 : bytes;
                if ("video".equals(kind)) {
                    if (bytes != null) videoInBytes = bytes + videoInBytes;
                    if (videoIn == null || received > bestVideoIn) {
                        bestVideoIn = received;
                        videoIn = stats;
                    }
                    hasVideoIn = true;
                } else if ("audio".equals(kind) && (audioIn == null || received > bestAudioIn)) {
                    bestAudioIn = received;
                    audioIn = stats;
                }
            } else if ("media-source".equals(type)) {
                // Local audio level and energy each take the maximum over all audio media sources.
                if (!"audio".equals(mediaKind(members))) continue;
                Double level = number("audioLevel", members);
                if (level != null && (sample.audioOutLevel == null || level > sample.audioOutLevel)) {
                    sample.audioOutLevel = level;
                }
                Double energy = number("totalAudioEnergy", members);
                if (energy != null && (sample.audioOutEnergy == null || energy > sample.audioOutEnergy)) {
                    sample.audioOutEnergy = energy;
                }
            }
        }
        if (videoOut != null) {
            Map<String, Object> members = videoOut.getMembers();
            sample.outPacketsSent = number("packetsSent", members);
            // Outgoing loss comes from the remote-inbound-rtp video entry with the same ssrc, and
            // the loop stops at that exact match. When either ssrc is missing, every video remote
            // entry qualifies without stopping the loop, so the last one wins unless a later exact
            // match ends the search.
            Double ssrc = number("ssrc", members);
            for (RTCStats remote : statsMap.values()) {
                if (!"remote-inbound-rtp".equals(remote.getType())) continue;
                Map<String, Object> remoteMembers = remote.getMembers();
                if (remoteMembers == null || !"video".equals(mediaKind(remoteMembers))) continue;
                Double remoteSsrc = number("ssrc", remoteMembers);
                if (ssrc == null || remoteSsrc == null || ssrc.equals(remoteSsrc)) {
                    sample.outPacketsLost = number("packetsLost", remoteMembers);
                    if (ssrc != null && remoteSsrc != null) break;
                }
            }
            sample.outWidth = number("frameWidth", members);
            sample.outHeight = number("frameHeight", members);
            sample.outFps = number("framesPerSecond", members);
            if (hasVideoOut) sample.outBytes = videoOutBytes;
            sample.outLimit = string("qualityLimitationReason", members);
            sample.outEncoder = string("encoderImplementation", members);
            sample.retransmittedBytesSent = number("retransmittedBytesSent", members);
            sample.outNackCount = number("nackCount", members);
            sample.outPliCount = number("pliCount", members);
            // codecId refers to a separate codec stats entry, which codecName resolves.
            sample.outCodec = codecName(string("codecId", members), statsMap);
        }
        if (videoIn != null) {
            Map<String, Object> members = videoIn.getMembers();
            sample.inWidth = number("frameWidth", members);
            sample.inHeight = number("frameHeight", members);
            sample.inFps = number("framesPerSecond", members);
            sample.inCodec = codecName(string("codecId", members), statsMap);
            sample.inDecoder = string("decoderImplementation", members);
            if (hasVideoIn) sample.inBytes = videoInBytes;
            sample.inPacketsLost = number("packetsLost", members);
            sample.inPacketsReceived = number("packetsReceived", members);
            sample.inJitter = number("jitter", members);
            sample.fecPacketsReceived = number("fecPacketsReceived", members);
            sample.fecPacketsDiscarded = number("fecPacketsDiscarded", members);
            sample.inNackCount = number("nackCount", members);
        }
        if (audioIn != null) {
            Map<String, Object> members = audioIn.getMembers();
            sample.audioInLevel = number("audioLevel", members);
            sample.audioInCodec = codecName(string("codecId", members), statsMap);
            sample.audioInPacketsLost = number("packetsLost", members);
            sample.audioInPacketsReceived = number("packetsReceived", members);
            sample.audioInJitter = number("jitter", members);
            sample.audioInBytes = number("bytesReceived", members);
            sample.audioInEnergy = number("totalAudioEnergy", members);
            sample.concealedSamples = number("concealedSamples", members);
            sample.totalSamplesReceived = number("totalSamplesReceived", members);
        }
        // The pair comes from the first transport entry whose selectedCandidatePairId resolves in
        // the map.
        RTCStats pair = null;
        for (RTCStats transport : statsMap.values()) {
            if (!"transport".equals(transport.getType())) continue;
            String pairId = string("selectedCandidatePairId", transport.getMembers());
            if (pairId != null && statsMap.get(pairId) != null) {
                pair = statsMap.get(pairId);
                break;
            }
        }
        // Fallback: the first candidate-pair that is marked selected, or that is nominated and in
        // the succeeded state.
        if (pair == null) {
            for (RTCStats candidatePair : statsMap.values()) {
                if (!"candidate-pair".equals(candidatePair.getType())) continue;
                Map<String, Object> members = candidatePair.getMembers();
                Boolean yes = Boolean.TRUE;
                if (!yes.equals(members.get("selected"))
                        && (!yes.equals(members.get("nominated")) || !"succeeded".equals(string("state", members)))) {
                    continue;
                }
                pair = candidatePair;
                break;
            }
        }
        if (pair != null) {
            Map<String, Object> members = pair.getMembers();
            sample.roundTripTime = number("currentRoundTripTime", members);
            sample.availableOutgoingBitrate = number("availableOutgoingBitrate", members);
            // The pair's candidate ids point to the local and remote candidate entries, which
            // supply the type, relay protocol, address, url and network type.
            String localId = string("localCandidateId", members);
            String remoteId = string("remoteCandidateId", members);
            sample.localCandidateType = candidateField(statsMap, localId, "candidateType");
            sample.remoteCandidateType = candidateField(statsMap, remoteId, "candidateType");
            sample.relayProtocol = candidateField(statsMap, localId, "relayProtocol");
            sample.localAddress = candidateAddress(localId, statsMap);
            sample.remoteAddress = candidateAddress(remoteId, statsMap);
            sample.localUrl = candidateField(statsMap, localId, "url");
            sample.networkType = candidateField(statsMap, localId, "networkType");
        }
    }

    /**
     * Builds the configuration used at creation and on every later setConfiguration: unified plan,
     * continual gathering, one bundled transport and required RTCP mux. Candidates are relay-only
     * when relayOnly is true, and a null server list becomes an empty one.
     */
    public static PeerConnection.RTCConfiguration createConfiguration(ArrayList<PeerConnection.IceServer> iceServers,
            boolean relayOnly) {
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers == null
                ? new ArrayList<PeerConnection.IceServer>() : iceServers);
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        configuration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        configuration.iceTransportsType = relayOnly ? PeerConnection.IceTransportsType.RELAY
                : PeerConnection.IceTransportsType.ALL;
        return configuration;
    }

    /**
     * These are the SDP direction spellings. d must not be null; getSenders checks this before
     * calling.
     */
    public static String directionName(RtpTransceiver.RtpTransceiverDirection d) {
        switch (d) {
            case SEND_RECV:
                return "sendrecv";
            case SEND_ONLY:
                return "sendonly";
            case RECV_ONLY:
                return "recvonly";
            case INACTIVE:
                return "inactive";
            // Any other enum value maps to -, the same placeholder getSenders uses when the
            // direction is unknown.
            default:
                return "-";
        }
    }

    // Turn the sample into the stats JSON; rates and deltas are taken against
    // the baseline, which is then advanced to this sample.
    public static JSONObject buildStatsJson(StatsSample sample, StatsBaseline baseline) {
        // The baseline is changed in place, so each StatsBaseline must receive the samples of one
        // peer in poll order, or the deltas mix streams.
        long timestamp = sample.timestamp;
        JSONObject object = new JSONObject();
        long previousTimestamp = baseline.timestamp;
        double seconds;
        // A baseline timestamp of 0 means there is no interval. Rates also need more than half a
        // second between polls; shorter gaps and first polls emit only absolute values and
        // cumulative loss.
        if (previousTimestamp > 0L) {
            seconds = (timestamp - previousTimestamp) / 1000.0;
        } else {
            seconds = 0.0;
        }
        boolean hasInterval = seconds > 0.5;
        putNumber(object, "outWidth", sample.outWidth);
        putNumber(object, "outHeight", sample.outHeight);
        putNumber(object, "outFps", sample.outFps);
        Double outBytes = sample.outBytes;
        // A rate is emitted only when the baseline is known and the counter has not gone
        // backwards. Example: 250,000 bytes now against 125,000 two seconds earlier gives 125,000
        // × 8 / 1000 / 2 = 500 kbps.
        if (outBytes != null && hasInterval && baseline.outBytes >= 0.0 && outBytes >= baseline.outBytes) {
            putNumber(object, "outKbps", (sample.outBytes - baseline.outBytes) * 8.0 / 1000.0 / seconds);
        }
        putString("outCodec", sample.outCodec, object);
        putString("outEncoder", sample.outEncoder, object);
        putString("outLimit", sample.outLimit, object);
        putString("inCodec", sample.inCodec, object);
        putString("inDecoder", sample.inDecoder, object);
        putNumber(object, "inWidth", sample.inWidth);
        putNumber(object, "inHeight", sample.inHeight);
        putNumber(object, "inFps", sample.inFps);
        Double inBytes = sample.inBytes;
        if (inBytes != null && hasInterval && baseline.inBytes >= 0.0 && inBytes >= baseline.inBytes) {
            putNumber(object, "inKbps", (sample.inBytes - baseline.inBytes) * 8.0 / 1000.0 / seconds);
        }
        // With a usable interval, loss is the share within that interval; otherwise it is the
        // cumulative share. Example: lost going from 10 to 15 while received goes from 1,000 to
        // 1,095 gives 5 lost out of 100, which is 5%.
        Double inLost = sample.inPacketsLost;
        if (inLost != null && sample.inPacketsReceived != null) {
            double lostTotal = inLost;
            double received = sample.inPacketsReceived;
            double lost;
            if (hasInterval && baseline.inPacketsLost >= 0.0 && baseline.inPacketsReceived >= 0.0
                    && received >= baseline.inPacketsReceived) {
                // The difference is floored at zero, so a falling lost counter never yields a
                // negative share.
                lost = Math.max(0.0, lostTotal - baseline.inPacketsLost);
                received -= baseline.inPacketsReceived;
            } else {
                lost = Math.max(0.0, lostTotal);
            }
            double total = lost + received;
            // A total of zero, before any packets, emits nothing instead of dividing by zero.
            if (total > 0.0) {
                putNumber(object, "inLossPct", lost * 100.0 / total);
            }
        }
        Double inJitter = sample.inJitter;
        if (inJitter != null) {
            // The stats report jitter in seconds; it is converted to milliseconds here.
            putNumber(object, "inJitterMs", inJitter * 1000.0);
        }
        putNumber(object, "audioInLevel", sample.audioInLevel);
        Double audioLost = sample.audioInPacketsLost;
        // Audio loss always uses the cumulative totals and ignores the baseline.
        if (audioLost != null && sample.audioInPacketsReceived != null) {
            double lost = Math.max(0.0, audioLost.doubleValue());
            double total = sample.audioInPacketsReceived + lost;
            if (total > 0.0) {
                putNumber(object, "audioInLossPct", lost * 100.0 / total);
            }
        }
        Double audioJitter = sample.audioInJitter;
        if (audioJitter != null) {
            putNumber(object, "audioInJitterMs", audioJitter * 1000.0);
        }
        putString("audioInCodec", sample.audioInCodec, object);
        putNumber(object, "audioOutLevel", sample.audioOutLevel);
        Double audioOutBytes = sample.audioOutBytes;
        if (audioOutBytes != null && hasInterval && baseline.audioOutBytes >= 0.0
                && audioOutBytes >= baseline.audioOutBytes) {
            putNumber(object, "audioOutKbps", (sample.audioOutBytes - baseline.audioOutBytes) * 8.0 / 1000.0 / seconds);
        }
        Double audioInBytes = sample.audioInBytes;
        if (audioInBytes != null && hasInterval && baseline.audioInBytes >= 0.0
                && audioInBytes >= baseline.audioInBytes) {
            putNumber(object, "audioInKbps", (sample.audioInBytes - baseline.audioInBytes) * 8.0 / 1000.0 / seconds);
        }
        Double audioOutEnergy = sample.audioOutEnergy;
        if (audioOutEnergy != null && hasInterval && baseline.audioOutEnergy >= 0.0
                && audioOutEnergy >= baseline.audioOutEnergy) {
            // Energy, concealed samples and the count fields below are emitted as raw deltas since
            // the last poll, not as per-second rates.
            putNumber(object, "audioOutEnergy", sample.audioOutEnergy - baseline.audioOutEnergy);
        }
        Double audioInEnergy = sample.audioInEnergy;
        if (audioInEnergy != null && hasInterval && baseline.audioInEnergy >= 0.0
                && audioInEnergy >= baseline.audioInEnergy) {
            putNumber(object, "audioInEnergy", sample.audioInEnergy - baseline.audioInEnergy);
        }
        Double concealed = sample.concealedSamples;
        if (concealed != null && hasInterval && baseline.concealedSamples >= 0.0
                && concealed >= baseline.concealedSamples) {
            putNumber(object, "concealedSamples", sample.concealedSamples - baseline.concealedSamples);
        }
        Double totalSamples = sample.totalSamplesReceived;
        if (totalSamples != null && hasInterval && baseline.totalSamplesReceived >= 0.0
                && totalSamples >= baseline.totalSamplesReceived) {
            putNumber(object, "totalSamplesReceived", sample.totalSamplesReceived - baseline.totalSamplesReceived);
        }
        Double roundTrip = sample.roundTripTime;
        if (roundTrip != null) {
            // Round-trip time is converted from seconds to milliseconds, and available outgoing
            // bitrate from bits per second to kbps.
            putNumber(object, "rttMs", roundTrip * 1000.0);
        }
        putString("localType", sample.localCandidateType, object);
        putString("remoteType", sample.remoteCandidateType, object);
        Double available = sample.availableOutgoingBitrate;
        if (available != null) {
            putNumber(object, "availableOutKbps", available / 1000.0);
        }
        putString("relayProtocol", sample.relayProtocol, object);
        putString("localAddress", sample.localAddress, object);
        putString("remoteAddress", sample.remoteAddress, object);
        Double outLost = sample.outPacketsLost;
        if (outLost != null && sample.outPacketsSent != null) {
            double lostTotal = outLost;
            double sent = sample.outPacketsSent;
            double lost;
            if (hasInterval && baseline.outPacketsLost >= 0.0 && baseline.outPacketsSent >= 0.0
                    && sent >= baseline.outPacketsSent) {
                lost = Math.max(0.0, lostTotal - baseline.outPacketsLost);
                sent -= baseline.outPacketsSent;
            } else {
                lost = Math.max(0.0, lostTotal);
            }
            double total = sent + lost;
            if (total > 0.0) {
                putNumber(object, "outLossPct", lost * 100.0 / total);
            }
        }
        Double retransmitted = sample.retransmittedBytesSent;
        if (retransmitted != null && hasInterval && baseline.retransmittedBytesSent >= 0.0
                && retransmitted >= baseline.retransmittedBytesSent) {
            putNumber(object, "outRetransKbps",
                (sample.retransmittedBytesSent - baseline.retransmittedBytesSent) * 8.0 / 1000.0 / seconds);
        }
        Double outNack = sample.outNackCount;
        if (outNack != null && hasInterval && baseline.outNackCount >= 0.0 && outNack >= baseline.outNackCount) {
            putNumber(object, "outNackCount", sample.outNackCount - baseline.outNackCount);
        }
        Double outPli = sample.outPliCount;
        if (outPli != null && hasInterval && baseline.outPliCount >= 0.0 && outPli >= baseline.outPliCount) {
            putNumber(object, "outPliCount", sample.outPliCount - baseline.outPliCount);
        }
        Double fecReceived = sample.fecPacketsReceived;
        if (fecReceived != null && hasInterval && baseline.fecPacketsReceived >= 0.0
                && fecReceived >= baseline.fecPacketsReceived) {
            putNumber(object, "inFecPackets", sample.fecPacketsReceived - baseline.fecPacketsReceived);
        }
        Double fecDiscarded = sample.fecPacketsDiscarded;
        if (fecDiscarded != null && hasInterval && baseline.fecPacketsDiscarded >= 0.0
                && fecDiscarded >= baseline.fecPacketsDiscarded) {
            putNumber(object, "inFecDiscarded", sample.fecPacketsDiscarded - baseline.fecPacketsDiscarded);
        }
        Double inNack = sample.inNackCount;
        if (inNack != null && hasInterval && baseline.inNackCount >= 0.0 && inNack >= baseline.inNackCount) {
            putNumber(object, "inNackCount", sample.inNackCount - baseline.inNackCount);
        }
        // The timestamp always advances, even when no interval was usable. Counters advance only
        // when this sample has them, so a missing value keeps the older baseline for the next
        // delta.
        baseline.timestamp = timestamp;
        if (sample.outBytes != null) baseline.outBytes = sample.outBytes;
        if (sample.inBytes != null) baseline.inBytes = sample.inBytes;
        if (sample.inPacketsLost != null) baseline.inPacketsLost = sample.inPacketsLost;
        if (sample.inPacketsReceived != null) baseline.inPacketsReceived = sample.inPacketsReceived;
        if (sample.outPacketsLost != null) baseline.outPacketsLost = sample.outPacketsLost;
        if (sample.outPacketsSent != null) baseline.outPacketsSent = sample.outPacketsSent;
        if (sample.audioOutBytes != null) baseline.audioOutBytes = sample.audioOutBytes;
        if (sample.audioInBytes != null) baseline.audioInBytes = sample.audioInBytes;
        if (sample.audioOutEnergy != null) baseline.audioOutEnergy = sample.audioOutEnergy;
        if (sample.audioInEnergy != null) baseline.audioInEnergy = sample.audioInEnergy;
        if (sample.concealedSamples != null) baseline.concealedSamples = sample.concealedSamples;
        if (sample.totalSamplesReceived != null) baseline.totalSamplesReceived = sample.totalSamplesReceived;
        if (sample.retransmittedBytesSent != null) baseline.retransmittedBytesSent = sample.retransmittedBytesSent;
        if (sample.outNackCount != null) baseline.outNackCount = sample.outNackCount;
        if (sample.outPliCount != null) baseline.outPliCount = sample.outPliCount;
        if (sample.fecPacketsReceived != null) baseline.fecPacketsReceived = sample.fecPacketsReceived;
        if (sample.fecPacketsDiscarded != null) baseline.fecPacketsDiscarded = sample.fecPacketsDiscarded;
        if (sample.inNackCount != null) baseline.inNackCount = sample.inNackCount;
        return object;
    }

    /**
     * Prefers kind and falls back to mediaType only when kind is absent; a kind that is not a
     * string gives null without trying mediaType.
     */
    public static String mediaKind(Map<String, Object> members) {
        Object kind = members.get("kind");
        if (kind == null) kind = members.get("mediaType");
        if (kind instanceof String) return (String) kind;
        return null;
    }

    // Finite numeric member, else null.
    public static Double number(String key, Map<String, Object> members) {
        // Any Number subtype is accepted and widened to double; strings such as "5", NaN and
        // infinities give null.
        Object value = members.get(key);
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (!Double.isNaN(d) && !Double.isInfinite(d)) return d;
        }
        return null;
    }

    // Puts the value rounded to two decimals.
    public static void putNumber(JSONObject object, String key, Double value) {
        if (value != null) {
            try {
                // Example: 3.14159 is stored as 3.14; a JSON error is ignored and the key is left
                // out.
                object.put(key, Math.round(value.doubleValue() * 100.0) / 100.0);
            } catch (JSONException ignored) {}
        }
    }

    /**
     * A null value leaves the key out instead of writing JSON null.
     */
    public static void putString(String key, String value, JSONObject object) {
        if (value == null) return;
        try {
            object.put(key, value);
        } catch (JSONException ignored) {}
    }

    // Non-empty string member, else null.
    public static String string(String key, Map<String, Object> members) {
        // Empty strings count as missing, so callers only need to treat null as absent.
        Object value = members.get(key);
        if (value instanceof String) {
            String s = (String) value;
            if (!s.isEmpty()) return s;
        }
        return null;
    }

    // ── Codec policy ────────────────────────────────────────────────────────

    // First usable codec that is H264, VP8 or hardware-encodable; otherwise
    // the first usable codec.
    public final String pickCodec(RtpParameters rp) {
        // Returns the name in its original case. Without hardware codecs, AV1, VP9 gives AV1 (the
        // first usable name), while VP9, H264 gives H264. Null, empty and FEC names are skipped,
        // and null parameters or an empty codec list give null.
        String first = null;
        if (rp != null && rp.codecs != null && !rp.codecs.isEmpty()) {
            List<String> names = new ArrayList<String>(rp.codecs.size());
            for (RtpParameters.Codec c : rp.codecs) names.add(c == null ? null : c.name);
            HashSet<String> hardware = new HashSet<String>();
            // preferredCodecs is upper-cased here so it matches the upper-cased candidate names.
            CodecUtils.addUpperCase(hardware, preferredCodecs);
            for (String n : names) {
                if (n == null || n.isEmpty() || CodecUtils.isFecCodec(n)) continue;
                if (first == null) first = n;
                String up = n.toUpperCase(Locale.ROOT);
                if ("H264".equals(up) || "VP8".equals(up) || hardware.contains(up)) return n;
            }
        }
        return first;
    }

    // Rank the video codecs and apply the order to every video transceiver.
    public final void applyCodecPreferences() {
        try {
            // Send and receive capabilities are merged, so the ranking sees codecs from either
            // list.
            MediaStreamTrack.MediaType type = MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
            ArrayList<RtpCapabilities.CodecCapability> codecs = mergeCodecs(
                factory.getRtpSenderCapabilities(type), factory.getRtpReceiverCapabilities(type));
            if (codecs.isEmpty()) return;
            // codecNames and profiles run parallel to codecs, because rankCodecs returns indices
            // into codecs; a null name is passed as an empty string.
            ArrayList<String> codecNames = new ArrayList<String>();
            ArrayList<String> profiles = new ArrayList<String>();
            for (RtpCapabilities.CodecCapability c : codecs) {
                codecNames.add(c.name == null ? "" : c.name);
                Map<String, String> p = c.parameters;
                profiles.add(p == null ? null : p.get("profile-level-id"));
            }

            ArrayList<RtpCapabilities.CodecCapability> sorted =
                new ArrayList<RtpCapabilities.CodecCapability>();
            for (int sourceIndex : CodecUtils.rankCodecs(
                    codecNames, profiles, codecFilter, tierConfig.codec)) {
                sorted.add(codecs.get(sourceIndex));
            }

            // If the ranking keeps nothing, both the transceivers and codecNames keep their
            // previous state.
            if (sorted.isEmpty()) return;
            // The transceivers get the full ranked list, FEC entries included. Only the reported
            // name list drops those entries and merges names that differ only in case, so H264
            // with two profiles appears once.
            ArrayList<String> names = new ArrayList<String>();
            for (RtpCapabilities.CodecCapability c : sorted) {
                if (c.name == null || CodecUtils.isFecCodec(c.name)) continue;
                boolean exists = false;
                for (String n : names) if (n.equalsIgnoreCase(c.name)) { exists = true; break; }
                if (!exists) names.add(c.name);
            }
            this.codecNames = names;
            // Only video transceivers are reordered; a throw partway is logged, and the
            // transceivers updated before it keep the new order.
            for (RtpTransceiver t : connection.getTransceivers()) {
                if (t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO)
                    t.setCodecPreferences(sorted);
            }
        } catch (Throwable t) { Log.w(TAG, "codec preferences: " + t); }
    }

    // Union of send/receive caps, deduped by name and parameters (H264 by the
    // first four hex digits of its profile-level-id).
    public static ArrayList<RtpCapabilities.CodecCapability> mergeCodecs(RtpCapabilities sender,
                                                                         RtpCapabilities receiver) {
        // Sender capabilities are scanned first, so when both sides list an equal codec, the
        // sender's entry is the one kept.
        ArrayList<RtpCapabilities.CodecCapability> merged = new ArrayList<RtpCapabilities.CodecCapability>();
        for (RtpCapabilities caps : new RtpCapabilities[]{sender, receiver}) {
            if (caps == null || caps.codecs == null) continue;
            for (RtpCapabilities.CodecCapability cand : caps.codecs) {
                if (cand == null || cand.name == null) continue;
                boolean dup = false;
                for (RtpCapabilities.CodecCapability existing : merged) {
                    // Two entries are equal when their names match ignoring case and their
                    // parameter maps have the same size, keys and values; a missing map counts as
                    // empty.
                    if (!existing.name.equalsIgnoreCase(cand.name)) continue;
                    Map<String, String> ep = existing.parameters == null ? Collections.<String, String>emptyMap() : existing.parameters;
                    Map<String, String> cp = cand.parameters == null ? Collections.<String, String>emptyMap() : cand.parameters;
                    if (ep.size() != cp.size()) continue;
                    boolean same = true;
                    for (Map.Entry<String, String> ee : ep.entrySet()) {
                        if (!cp.containsKey(ee.getKey())) { same = false; break; }
                        String a = ee.getValue(); String b = cp.get(ee.getKey());
                        // Six-character profile-level-id values are compared on their first four
                        // characters, ignoring case, so abcd01 and ABCD02 merge into one entry;
                        // every other value must match exactly.
                        if ("profile-level-id".equals(ee.getKey()) && a != null && b != null
                                && a.length() == 6 && b.length() == 6) {
                            if (!a.substring(0, 4).equalsIgnoreCase(b.substring(0, 4))) same = false;
                        } else if (a == null ? b != null : !a.equals(b)) {
                            same = false;
                        }
                        if (!same) break;
                    }
                    if (same) { dup = true; break; }
                }
                if (!dup) merged.add(cand);
            }
        }
        return merged;
    }

    // ── Quality ─────────────────────────────────────────────────────────────

    // Camera encodings: bitrate cap (tier or codec default), 30 fps and the
    // resolution scale for multi-peer calls.
    public final void applyCameraEncoding(RtpParameters params) {
        // Changes params in place; the caller still has to pass them to setParameters.
        String codec = pickCodec(params);
        // A tier maxBps overrides the codec-based limit.
        int bitrate = tierConfig.maxBps != null ? tierConfig.maxBps
            : BitrateLimits.getMaxBitrate(codec, resolutionDivisor, linkState.wasActive);
        int effH = maxHeight <= 0 ? 1080 : maxHeight;
        // Scaling applies only when the divisor is above 1, and then depends on the capture height
        // rather than on the divisor's size. A height of 1080 gives 1080 / 720 = 1.5, while 480
        // gives 0.67, which is raised to the 1.0 minimum.
        double scaleValue = resolutionDivisor > 1 ? Math.max(1.0, (double) effH / 720) : 1.0;
        params.degradationPreference = RtpParameters.DegradationPreference.BALANCED;
        for (RtpParameters.Encoding e : params.encodings) {
            e.maxBitrateBps = bitrate;
            e.maxFramerate = 30;
            e.scaleResolutionDownBy = scaleValue;
        }
        // Stored for getStats; when there are several camera senders, the last one tuned wins.
        this.cameraBitrate = bitrate;
        this.scale = scaleValue;
    }

    // Screen share: screen bitrate cap, 15 fps, full resolution.
    public final void applyScreenEncoding(RtpParameters params) {
        String codec = pickCodec(params);
        // The screen cap is the codec's minimum from BitrateLimits; tierConfig.maxBps has no
        // effect on screen senders.
        int minBitrate = BitrateLimits.getMinBitrate(codec, resolutionDivisor, linkState.wasActive);
        this.screenBitrate = minBitrate;
        params.degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION;
        for (RtpParameters.Encoding e : params.encodings) {
            e.maxBitrateBps = minBitrate;
            e.maxFramerate = 15;
            // Null leaves the resolution scale unset on each encoding.
            e.scaleResolutionDownBy = null;
        }
    }

    // Second attempt with freshly fetched parameters after a refused setParameters.
    public final void retuneSender(RtpSender sender, boolean isScreen) {
        try {
            // Only one retry is made; if it is refused too, that is logged and nothing further
            // happens.
            RtpParameters params = sender.getParameters();
            if (params == null) return;
            if (isScreen) applyScreenEncoding(params);
            else applyCameraEncoding(params);
            if (!sender.setParameters(params))
                Log.w(TAG, (isScreen ? "screen" : "camera") + " sender: setParameters refused twice");
        } catch (Throwable t) { Log.w(TAG, "sender retune: " + t); }
    }

    /**
     * First attempt: an exception from getParameters or setParameters is logged and not retried;
     * only a false result leads to retuneSender.
     */
    public final void applyCameraParams(RtpSender sender) {
        try {
            RtpParameters params = sender.getParameters();
            if (params != null) { applyCameraEncoding(params); if (!sender.setParameters(params)) retuneSender(sender, false); }
        } catch (Throwable t) { Log.w(TAG, "camera sender: " + t); }
    }

    /**
     * Same flow as applyCameraParams, with the screen encoding and a screen retry.
     */
    public final void applyScreenParams(RtpSender sender) {
        try {
            RtpParameters params = sender.getParameters();
            if (params != null) { applyScreenEncoding(params); if (!sender.setParameters(params)) retuneSender(sender, true); }
        } catch (Throwable t) { Log.w(TAG, "screen sender: " + t); }
    }

    /**
     * Re-apply the encodings of every video sender, then set the connection's
     * bitrate. With a reason the current bitrate is set too (the given system
     * bitrate or the default, capped by the maximum) and onBitrate is notified.
     */
    public final void retuneBitrate(final String reason, final Integer systemBitrate) {
        // Camera and screen senders are retuned one by one; only camera senders supply the codec
        // used for the connection-wide limits.
        if (closed) return;
        int maxBitrate;
        Integer currentBitrate;
        try {
            String pickedCodec = null;
            for (RtpSender sender : connection.getSenders()) {
                MediaStreamTrack track = sender.track();
                if (!(track instanceof VideoTrack)) continue;

                if (track.id().startsWith("screen-")) {
                    applyScreenParams(sender);
                    continue;
                }
                applyCameraParams(sender);
                // The first camera sender that yields a codec decides pickedCodec; with no such
                // sender, BitrateLimits receives null.
                if (pickedCodec == null) {
                    try {
                        pickedCodec = pickCodec(sender.getParameters());
                    } catch (Throwable ignored) {}
                }
            }
            this.preferredCodec = pickedCodec;
            // Connection ceiling = maximum + minimum + 200,000, with a tier maxBps taking the
            // place of the codec maximum. Example with a tier maxBps of 800,000 and a minimum of
            // 300,000: 1,300,000.
            maxBitrate = BitrateLimits.getMaxBitrate(pickedCodec, resolutionDivisor, linkState.wasActive)
                + BitrateLimits.getMinBitrate(pickedCodec, resolutionDivisor, linkState.wasActive) + 200_000;
            if (tierConfig.maxBps != null) {
                maxBitrate = tierConfig.maxBps
                    + BitrateLimits.getMinBitrate(pickedCodec, resolutionDivisor, linkState.wasActive) + 200_000;
            }
            // Without a reason, the current bitrate stays null, only the ceiling changes and the
            // listener is not told. With a reason such as net, a systemBitrate of 600,000 under a
            // 1,300,000 ceiling gives 600,000, while a request of 2,000,000 would be cut to
            // 1,300,000.
            if (reason != null) {
                int requested;
                if (systemBitrate != null) {
                    requested = systemBitrate;
                } else {
                    int cap = BitrateLimits.getMaxBitrate(pickedCodec, resolutionDivisor, linkState.wasActive);
                    requested = Math.min(1_500_000,
                        BitrateLimits.getMinBitrate(pickedCodec, resolutionDivisor, linkState.wasActive) + cap + 200_000);
                }
                currentBitrate = Math.min(requested, maxBitrate);
            } else {
                currentBitrate = null;
            }
            connection.setBitrate(null, currentBitrate, maxBitrate);
            if (currentBitrate == null) return;
        } catch (Throwable t) {
            // A failure anywhere above also skips the onBitrate notification.
            Log.w(TAG, "retune senders: " + t);
            return;
        }
        try {
            listener.onBitrate(currentBitrate, maxBitrate, peerId, reason);
        } catch (Throwable ignored) {}
    }

    // ── Signaling ───────────────────────────────────────────────────────────

    // Create a local offer/answer and set it; blocks until set or failed.
    public final void createLocalDescription(String signalType) {
        if (closed) return;
        // One latch covers both steps: the set observer releases it, or a create failure does. The
        // 3 s wait therefore bounds creation and setting together.
        CountDownLatch created = new CountDownLatch(1);
        String[] failure = new String[1];
        SetLocalObserver setObserver = new SetLocalObserver(
            "setLocal:" + signalType, created, failure, signalType);
        SdpCallback createObserver = new SdpCallback("create:" + signalType) {
            @Override public void onCreateSuccess(SessionDescription description) {
                // Setting starts straight from the create callback; setObserver records a set
                // failure in the same failure slot.
                connection.setLocalDescription(setObserver, description);
            }
            @Override public void onCreateFailure(String error) {
                failure[0] = "create " + signalType + ": " + error;
                created.countDown();
            }
        };
        if ("answer".equals(signalType)) connection.createAnswer(createObserver, new MediaConstraints());
        else connection.createOffer(createObserver, new MediaConstraints());
        // Throws on timeout or failure, so the retune below runs only after a successful set.
        awaitLatch(created, failure, "setLocal:" + signalType);
        // After an answer is set the senders are retuned without a reason, so only the ceiling is
        // updated.
        if ("answer".equals(signalType)) {
            retuneBitrate(null, null);
        }
    }

    // Set the remote offer/answer; blocks until set or failed.
    public final void applyRemoteDescription(final String signalType, final JSONObject payload) {
        if (closed) return;
        // A missing sdp becomes an empty string, and any signal type other than offer is applied
        // as an answer.
        String sdp = payload.optString("sdp", "");
        SessionDescription.Type type = "offer".equals(signalType)
            ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER;
        CountDownLatch applied = new CountDownLatch(1);
        String[] failure = new String[1];
        connection.setRemoteDescription(
            new SetRemoteObserver("setRemote:" + signalType, applied, failure, signalType),
            new SessionDescription(type, sdp));
        awaitLatch(applied, failure, "setRemote:" + signalType);
        // A remote offer can create transceivers, so the codec order is applied again; after an
        // answer the senders are retuned instead. Neither step runs if awaitLatch threw.
        if ("offer".equals(signalType)) {
            applyCodecPreferences();
        } else {
            retuneBitrate(null, null);
        }
    }

    /**
     * Sends the current local description as sdp plus type, where the type is the argument rather
     * than the description's own type. Nothing is sent while there is no local description.
     */
    public final void sendLocalDescription(final String signalType) {
        if (closed) return;
        SessionDescription localDescription = connection.getLocalDescription();
        if (localDescription == null) return;
        JSONObject descriptionMessage = new JSONObject();
        try { descriptionMessage.put("sdp", localDescription.description).put("type", signalType); }
        catch (JSONException ignored) {}
        listener.onSdp(peerId, signalType, descriptionMessage);
    }

    // Wait up to 3 s for an SDP step; throws on interrupt, timeout or failure.
    public final void awaitLatch(CountDownLatch latch, String[] failure, String op) {
        boolean done;
        try {
            done = latch.await(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before throwing, so callers further up still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(op + " interrupted for " + peerId);
        }
        if (!done) {
            Log.w(TAG, op + " timed out for " + peerId);
            throw new IllegalStateException(op + " timed out for " + peerId);
        }
        // failure[0] is written before countDown, and CountDownLatch makes that write visible once
        // await returns, so a recorded failure is seen here.
        if (failure[0] != null) {
            Log.w(TAG, op + " failed for " + peerId + ": " + failure[0]);
            throw new IllegalStateException(failure[0]);
        }
    }

    /**
     * Records the values being reported before calling onLink, so a throwing listener still counts
     * as notified. The constrained value reported is the tier's, not the constrained field.
     */
    public final void notifyLinkChanged() {
        boolean tierConstrained = tierConfig.constrained;
        lastRelayed = relayed;
        lastCellular = cellular;
        lastConstrained = tierConstrained;
        try {
            listener.onLink(peerId, relayed, metered, cellular, viaAddress, tierConstrained);
        }
        catch (Throwable t) { Log.w(TAG, "onLink: " + t); }
    }

    /**
     * Stays silent until linkState.connected. Only a change in relayed, cellular or the tier's
     * constrained flag triggers a report; changes to metered or viaAddress alone do not.
     */
    public final void notifyLinkIfChanged() {
        if (!linkState.connected) return;
        if (relayed == lastRelayed && cellular == lastCellular && tierConfig.constrained == lastConstrained)
            return;
        notifyLinkChanged();
    }

    // Log the negotiation request with the sender summary, then renegotiate.
    public final void onNegotiationNeeded() {
        // Any negotiator state other than STABLE is logged as have-local-offer. Logging failures
        // are swallowed so that renegotiate still runs.
        try {
            String state = negotiator.state == OfferNegotiator.State.STABLE ? "stable" : "have-local-offer";
            String senders = describeSenders();
            listener.log("negotiation_needed peer=" + peerId + " state=" + state + " senders="
                + (senders == null || senders.isEmpty() ? "-" : senders), null);
        } catch (Throwable ignored) {}
        try {
            negotiator.renegotiate();
        } catch (Exception e) { Log.w(TAG, "renegotiation " + peerId + ": " + e); }
    }

    // "type:active" for each sender, comma separated.
    public final String describeSenders() {
        // Example: an audio sender plus a camera sender whose first encoding is inactive gives
        // audio:true,cam:false; with no senders the result is -.
        List<SenderInfo> list = getSenders();
        if (list.isEmpty()) return "-";
        StringBuilder b = new StringBuilder();
        for (SenderInfo i : list) {
            if (b.length() > 0) b.append(',');
            b.append(i.kind).append(':').append(i.active);
        }
        return b.toString();
    }

    // ── CallEndpoint impl ───────────────────────────────────────────────

    @Override
    public final void onCallStarted() {
        if (closed) return;
        // Requests 600,000 bps under reason net; the request is cut to the ceiling when that is
        // lower, and the result goes to onBitrate.
        retuneBitrate("net", 600_000);
    }

    /**
     * The new list is copied and applied with the current relay mode kept; a failed
     * setConfiguration is only logged, and the stored list has still changed.
     */
    @Override
    public final void setIceServers(List<PeerConnection.IceServer> iceServers) {
        if (closed) return;
        this.iceServers = iceServers == null ? new ArrayList<PeerConnection.IceServer>()
                : new ArrayList<PeerConnection.IceServer>(iceServers);
        try { connection.setConfiguration(createConfiguration(this.iceServers, forceRelay)); }
        catch (Exception e) { Log.w(TAG, "setConfiguration: " + e); }
    }

    /** Switch to relay-only ICE and restart ICE. */
    @Override
    public final void forceRelay() {
        // Repeat calls are ignored while relay-only is active. The flag is set even if
        // setConfiguration throws, and onReady then restarts ICE and renegotiates.
        if (closed || forceRelay) return;
        forceRelay = true;
        try { connection.setConfiguration(createConfiguration(iceServers, true)); }
        catch (Exception e) { Log.w(TAG, "forceRelay setConfiguration: " + e); }
        onReady();
    }

    @Override
    public final void close() {
        // closed is set first, so the other entry points stop acting on a connection that is being
        // torn down.
        if (closed) return;
        closed = true;
        // Each remote track is reported as removed before the connection is disposed. A sink
        // exists only for a VideoTrack, matching what onTrack stored, so the cast follows that
        // pairing.
        for (Map.Entry<String, MediaStreamTrack> e :
                new ArrayList<Map.Entry<String, MediaStreamTrack>>(trackByKey.entrySet())) {
            VideoSink sink = sinkByKey.remove(e.getKey());
            if (sink != null) try { ((VideoTrack) e.getValue()).removeSink(sink); } catch (Exception ignored) {}
            listener.onTrack(peerId, e.getValue(), false);
        }
        trackByKey.clear();
        try { connection.dispose(); }
        catch (Exception e) { Log.w(TAG, "dispose " + peerId + ": " + e); }
    }

    @Override
    public final void checkHandoff(final HandoffReporter callback) {
        // When closed, or when getStats throws, the callback still receives a null report instead
        // of none.
        if (closed) {
            callback.reportHandoff(peerId, null);
            return;
        }
        try {
            connection.getStats(new HandoffStatsCallback(this, callback));
        } catch (Exception e) {
            callback.reportHandoff(peerId, null);
        }
    }

    @Override
    public final List<String> getCodecNames() {
        if (codecNames == null) return null;
        return new ArrayList<>(codecNames);
    }

    @Override
    public final void setCaptureHeight(int height) {
        // Heights that are non-positive or equal to maxHeight are ignored. Otherwise the height
        // becomes maxHeight and the senders are retuned.
        if (closed || height <= 0 || height == maxHeight) return;
        this.maxHeight = height;
        retuneBitrate(null, null);
    }

    @Override
    public final void setCellular(boolean cellular) {
        if (closed) return;
        // Only an actual change is stored, and only then can an onLink report follow.
        if (cellular != this.cellular) {
            this.cellular = cellular;
            notifyLinkIfChanged();
        }
    }

    /** Restart ICE and renegotiate. */
    @Override
    public final void onReady() {
        if (closed) return;
        // If restartIce throws, renegotiate is skipped; either failure is logged under the
        // restartIce label.
        try {
            connection.restartIce();
            negotiator.renegotiate();
        } catch (Exception e) { Log.w(TAG, "restartIce " + peerId + ": " + e); }
    }

    /** Whether negotiation is still in flight or not yet settled. */
    @Override
    public final boolean isNegotiating() {
        if (!closed) {
            // A closed peer always reports false. Otherwise negotiation counts as active while the
            // state is not STABLE, while a renegotiation is pending, or until the negotiator is
            // ready.
            if (negotiator.state != OfferNegotiator.State.STABLE || negotiator.pending || !negotiator.ready) return true;
        }
        return false;
    }

    /** Leave relay-only ICE and restart ICE. */
    @Override
    public final void releaseRelay() {
        if (closed || !forceRelay) return;
        // Mirror of forceRelay. It is a no-op unless relay-only is active.
        forceRelay = false;
        try { connection.setConfiguration(createConfiguration(iceServers, false)); }
        catch (Exception e) { Log.w(TAG, "releaseRelay setConfiguration: " + e); }
        onReady();
    }

    /** Apply a new quality tier. */
    @Override
    public final void applyQualityOverride(QualityOverride tier) {
        if (closed || tier == null) return;
        QualityOverride previous = tierConfig;
        tierConfig = tier;
        // Codecs are compared with null handling; only a change re-ranks the codecs and, at the
        // end, renegotiates so the new order reaches the remote side.
        boolean codecSame = previous.codec == null ? tier.codec == null : previous.codec.equals(tier.codec);
        if (!codecSame) applyCodecPreferences();

        LinkState policy = linkState;
        // The tier's constrained flag drives the link policy, which is then evaluated at the
        // current wall-clock time.
        policy.active = tier.constrained;
        LinkDecision decision = policy.evaluate(System.currentTimeMillis(), false);

        // A decided link change always produces a report; otherwise a report goes out only if one
        // of the compared values differs.
        if (decision.linkChanged) {
            notifyLinkChanged();
        } else {
            notifyLinkIfChanged();
        }

        constrained = decision.constrained;
        // The reason tier is passed only when the decision says the tier changed, so only then is
        // the current bitrate reset and onBitrate called.
        retuneBitrate(decision.tierChanged ? "tier" : null, null);

        // Renegotiation comes after the retune, so the new offer is built with the new codec order
        // and caps already in place.
        if (!codecSame) {
            onNegotiationNeeded();
        }
    }

    /** Attach an outgoing video track to this peer. */
    @Override
    public final void addLocalTrack(VideoTrack track, String streamId, boolean isScreen) {
        if (closed) return;
        RtpSender sender;
        try {
            // If addTrack throws, the method returns without renegotiating.
            sender = connection.addTrack(track, Collections.singletonList(streamId));
        } catch (Exception e) {
            Log.w(TAG, "addLocalTrack: " + e);
            return;
        }
        // Reapplied after addTrack so the new video transceiver gets the ranked order before the
        // offer is made.
        applyCodecPreferences();
        if (sender != null) {
            if (isScreen) applyScreenParams(sender);
            else applyCameraParams(sender);
        }
        // Negotiation is requested even when addTrack returned a null sender.
        onNegotiationNeeded();
    }

    /** State snapshot of each sender. */
    @Override
    public final List<SenderInfo> getSenders() {
        ArrayList<SenderInfo> out = new ArrayList<SenderInfo>();
        if (closed) return out;
        try {
            // Transceivers without a sender track are skipped. A failing field falls back to
            // direction -, active true or enabled false instead of dropping the whole entry.
            for (RtpTransceiver t : connection.getTransceivers()) {
                RtpSender s;
                MediaStreamTrack tr;
                try {
                    s = t.getSender();
                    tr = s == null ? null : s.track();
                    if (tr == null) continue;
                } catch (Exception e) { continue; }
                String id = tr.id();
                // Audio is recognised by track kind; a video track is screen when its id has the
                // screen- prefix, and cam otherwise.
                String type = "audio".equals(tr.kind()) ? "audio" : (id != null && id.startsWith("screen-")) ? "screen" : "cam";
                String direction = "-";
                try {
                    RtpTransceiver.RtpTransceiverDirection dir = t.getDirection();
                    if (dir != null) direction = directionName(dir);
                } catch (Exception ignored) {}
                boolean active = true;
                try {
                    RtpParameters p = s.getParameters();
                    if (p != null && p.encodings != null && !p.encodings.isEmpty())
                        active = p.encodings.get(0).active;
                } catch (Exception ignored) {}
                boolean enabled = false;
                try { enabled = tr.enabled(); } catch (Exception ignored) {}
                out.add(new SenderInfo(type, enabled, active, direction));
            }
        } catch (Throwable t) { Log.w(TAG, "senders " + peerId + ": " + t); }
        return out;
    }

    @Override
    public final String getPeerId() {
        return peerId;
    }

    /** Set the send resolution divisor and retune. */
    @Override
    public final void setResolutionDivisor(int resolutionDivisor) {
        if (closed) return;
        // A divisor of zero or below becomes 1, which turns off camera downscaling in
        // applyCameraEncoding.
        this.resolutionDivisor = Math.max(1, resolutionDivisor);
        retuneBitrate(null, null);
    }

    @Override
    public final void setMeteredHosts(Set<String> hosts) {
        // The set is stored as given, without a copy.
        this.meteredHosts = hosts == null ? Collections.<String>emptySet() : hosts;
    }

    /** Detach an outgoing video track from this peer. */
    @Override
    public final void removeLocalTrack(VideoTrack track) {
        if (closed) return;
        boolean removed = false;
        try {
            // Senders are matched by track id, so every sender carrying that track is removed;
            // renegotiation happens only if at least one was removed.
            for (RtpSender sender : connection.getSenders()) {
                MediaStreamTrack senderTrack = sender.track();
                if (senderTrack != null && senderTrack.id().equals(track.id())) {
                    connection.removeTrack(sender);
                    removed = true;
                }
            }
        } catch (Exception e) { Log.w(TAG, "removeLocalTrack: " + e); }
        if (removed) onNegotiationNeeded();
    }

    @Override
    public final void requestStats(final PeerBinding binding) {
        if (closed) return;
        // A failure to start the stats request is dropped silently.
        try { connection.getStats(new StatsReportCallback(this, binding)); } catch (Exception ignored) {}
    }

    @Override
    public final void onMessage(String type, JSONObject payload) {
        if (closed) return;
        try {
            // Signals are passed to the negotiator; an exception is logged with the type and peer
            // and goes no further.
            negotiator.onSignal(type, payload);
        } catch (Exception e) { Log.w(TAG, "signal " + type + " from " + peerId + ": " + e); }
    }

    /** Retry a stalled offer: resend or recreate it, or renegotiate when one is pending. */
    @Override
    public final void retryOffer() {
        if (closed) return;
        try {
            // With a local offer outstanding, a ready negotiator makes a fresh offer; otherwise
            // the stored local offer is sent again through negotiator.peer.
            if (negotiator.state == OfferNegotiator.State.HAVE_LOCAL_OFFER) {
                if (negotiator.ready) {
                    negotiator.offer();
                    return;
                }
                negotiator.peer.sendLocalDescription("offer");
                return;
            }
            // Without an outstanding offer, a pending renegotiation comes first, then a new offer
            // for a negotiator that is not ready; a ready negotiator with nothing pending is left
            // alone.
            if (negotiator.pending) {
                negotiator.renegotiate();
                return;
            }
            if (!negotiator.ready) {
                negotiator.offer();
            }
        } catch (Exception e) { Log.w(TAG, "retryOffer " + peerId + ": " + e); }
    }

    /** Whether the negotiator is ready. */
    @Override
    public final boolean isNegotiated() {
        return negotiator.ready;
    }

    @Override
    public final JSONObject getStats() {
        JSONObject info = new JSONObject();
        LinkState policy = linkState;
        try {
            // Each value falls back to the formula its apply method would use, so the report has
            // values before any sender is tuned. Example for scale: divisor 2 and maxHeight 0 give
            // 1080 / 720 = 1.5.
            int cam = cameraBitrate != null ? cameraBitrate : tierConfig.maxBps != null ? tierConfig.maxBps
                : BitrateLimits.getMaxBitrate(preferredCodec, resolutionDivisor, policy.wasActive);
            info.put("cam", cam);
            int screen = screenBitrate != null ? screenBitrate
                : BitrateLimits.getMinBitrate(preferredCodec, resolutionDivisor, policy.wasActive);
            info.put("screen", screen);
            double s = scale != null ? scale
                : (resolutionDivisor <= 1 ? 1.0 : Math.max(1.0, (maxHeight <= 0 ? 1080 : maxHeight) / 720.0));
            info.put("scale", s);
            // link mirrors linkState.wasActive; via is written as JSON null rather than left out
            // when no address is known.
            info.put("link", policy.wasActive ? "constrained" : "direct");
            info.put("relay", relayed);
            info.put("metered", metered);
            info.put("via", viaAddress == null ? JSONObject.NULL : viaAddress);
        } catch (JSONException ignored) {}
        return info;
    }

    @Override
    public final void pollAudioLevel(final ee.forgr.capacitor.social.login.SpeakingLevelHolder callback) {
        if (closed) return;
        // An error while starting getStats is ignored.
        try { connection.getStats(new PeerStatsPoller(this, callback)); } catch (Exception ignored) {}
    }

    public final void addRemoteCandidate(JSONObject desc) {
        // Null input or an empty candidate string is ignored. An explicit null sdpMid is passed as
        // an empty string, and a missing sdpMLineIndex as 0.
        if (closed || desc == null) return;
        String candidate = desc.optString("candidate", "");
        if (candidate.isEmpty()) return;
        String sdpMid = desc.isNull("sdpMid") ? null : desc.optString("sdpMid", null);
        int sdpMLineIndex = desc.optInt("sdpMLineIndex", 0);
        try { connection.addIceCandidate(
                new IceCandidate(sdpMid == null ? "" : sdpMid, sdpMLineIndex, candidate)); }
        catch (Exception e) { Log.w(TAG, "addIceCandidate: " + e); }
    }

    // Previous counter values, -1 while unknown.
    public static final class StatsBaseline {
        /**
         * Each field mirrors a cumulative StatsSample counter; buildStatsJson emits a delta only
         * when the baseline value is zero or more.
         */
        public long timestamp;
        public double outBytes;
        public double inBytes;
        public double inPacketsLost;
        public double inPacketsReceived;
        public double outPacketsLost;
        public double outPacketsSent;
        public double audioOutBytes;
        public double audioInBytes;
        public double audioOutEnergy;
        public double audioInEnergy;
        public double concealedSamples;
        public double totalSamplesReceived;
        public double retransmittedBytesSent;
        public double outNackCount;
        public double outPliCount;
        public double fecPacketsReceived;
        public double fecPacketsDiscarded;
        public double inNackCount;
    }

    public final class PeerObserver implements PeerConnection.Observer {
        /**
         * Each callback that does work hands it to listener.post, so map updates and listener
         * calls run inside the posted task rather than in the observer callback itself.
         */
        public final WebRtcPeer owner = WebRtcPeer.this;

        @Override
        public final void onConnectionChange(PeerConnection.PeerConnectionState state) {
            CallSession.PeerState connectionState;
            switch (state) {
                case CONNECTING:
                    connectionState = CallSession.PeerState.CONNECTING;
                    break;
                case CONNECTED:
                    connectionState = CallSession.PeerState.CONNECTED;
                    break;
                case DISCONNECTED:
                    connectionState = CallSession.PeerState.DISCONNECTED;
                    break;
                case FAILED:
                    connectionState = CallSession.PeerState.FAILED;
                    break;
                case CLOSED:
                    connectionState = CallSession.PeerState.CLOSED;
                    break;
                // Any other state, NEW included, is reported as NEW; the raw state name is passed
                // along in lower case, for example connected.
                default:
                    connectionState = CallSession.PeerState.NEW;
                    break;
            }
            String stateName = state.name().toLowerCase(Locale.ROOT);
            listener.post(() -> listener.onConnectionState(peerId, connectionState, stateName));
        }

        @Override
        public final void onIceCandidate(IceCandidate candidate) {
            // The message nests the candidate as candidate → {candidate, sdpMid, sdpMLineIndex},
            // the same fields addRemoteCandidate reads.
            JSONObject candidateJson = new JSONObject();
            JSONObject message = new JSONObject();
            try {
                candidateJson.put("candidate", candidate.sdp);
                candidateJson.put("sdpMid", candidate.sdpMid);
                candidateJson.put("sdpMLineIndex", candidate.sdpMLineIndex);
                message.put("candidate", candidateJson);
            } catch (JSONException ignored) {}
            listener.post(() -> listener.onIceCandidate(peerId, message));
        }

        @Override
        public final void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            // A null state is reported as -.
            String stateName = state == null ? "-" : state.name().toLowerCase(Locale.ROOT);
            listener.post(() -> listener.onIceState(peerId, stateName));
        }

        @Override
        public final void onRemoveTrack(RtpReceiver receiver) {
            // The track is read synchronously; a null track or a throwing receiver ends the
            // callback without any report.
            MediaStreamTrack track;
            try {
                track = receiver.track();
                if (track == null) return;
            } catch (Exception e) {
                return;
            }
            // Map entries and the sink are removed inside the posted task, in the same place where
            // onTrack adds them.
            listener.post(() -> {
                String key = track.id();
                trackByKey.remove(key);
                VideoSink sink = sinkByKey.remove(key);
                if (sink != null && track instanceof VideoTrack) ((VideoTrack) track).removeSink(sink);
                listener.onTrack(peerId, track, false);
            });
        }

        @Override
        public final void onTrack(RtpTransceiver transceiver) {
            MediaStreamTrack track;
            try {
                RtpReceiver receiver = transceiver.getReceiver();
                if (receiver == null) {
                    track = null;
                } else {
                    track = receiver.track();
                }
                if (track == null) return;
            } catch (Exception e) {
                return;
            }
            // Every remote track is recorded under its id, and only video tracks get a
            // FrameSizeSink; a later track with the same id replaces the map entries.
            listener.post(() -> {
                String key = track.id();
                trackByKey.put(key, track);
                if (track instanceof VideoTrack) {
                    FrameSizeSink sink = new FrameSizeSink(key);
                    sinkByKey.put(key, sink);
                    ((VideoTrack) track).addSink(sink);
                }
                listener.onTrack(peerId, track, true);
            });
        }

        @Override
        public final void onAddStream(MediaStream stream) {}

        @Override
        public final void onDataChannel(DataChannel channel) {}

        @Override
        public final void onIceCandidatesRemoved(IceCandidate[] candidates) {}

        @Override
        public final void onIceConnectionReceivingChange(boolean receiving) {}

        @Override
        public final void onIceGatheringChange(PeerConnection.IceGatheringState state) {}

        @Override
        public final void onRemoveStream(MediaStream stream) {}

        /**
         * Left empty: negotiation starts from explicit onNegotiationNeeded calls, for example in
         * addLocalTrack, removeLocalTrack and applyQualityOverride.
         */
        @Override
        public final void onRenegotiationNeeded() {}

        @Override
        public final void onSignalingChange(PeerConnection.SignalingState state) {}
    }

    // One stats poll; counters are cumulative as reported by WebRTC.
    public static final class StatsSample {
        public Double audioOutLevel;
        public Double audioOutEnergy;
        public Double audioOutBytes;
        public Double roundTripTime;
        public Double availableOutgoingBitrate;
        public String localCandidateType;
        public String remoteCandidateType;
        public String relayProtocol;
        public String localAddress;
        public String remoteAddress;
        public String localUrl;
        public String networkType;
        public Double outPacketsLost;
        public Double outPacketsSent;
        public Double retransmittedBytesSent;
        public Double outNackCount;
        public Double outPliCount;
        public Double fecPacketsReceived;
        public Double fecPacketsDiscarded;
        public Double inNackCount;
        public Double outWidth;
        public Double outHeight;
        public Double outFps;
        public Double outBytes;
        public String outCodec;
        public String outEncoder;
        public String outLimit;
        public Double inWidth;
        public Double inHeight;
        public Double inFps;
        public Double inBytes;
        public Double inPacketsLost;
        public Double inPacketsReceived;
        public Double inJitter;
        public String inCodec;
        public String inDecoder;
        public String audioInCodec;
        public Double audioInLevel;
        public Double audioInPacketsLost;
        public Double audioInPacketsReceived;
        public Double audioInJitter;
        public Double audioInBytes;
        public Double audioInEnergy;
        public Double concealedSamples;
        public Double totalSamplesReceived;
        /**
         * Fixed when the sample is constructed, so a sample should be created at poll time for
         * buildStatsJson to get the right interval.
         */
        public final long timestamp = System.currentTimeMillis();
    }

    public abstract static class SdpCallback implements SdpObserver {
        public final String name;

        public SdpCallback(String name) {
            this.name = name;
        }

        /**
         * The default failure handlers only log; SetLocalObserver and SetRemoteObserver override
         * onSetFailure to record the error and release their latch.
         */
        @Override
        public void onCreateFailure(String error) {
            Log.w(TAG, name + " create failure: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.w(TAG, name + " set failure: " + error);
        }

        @Override
        public void onCreateSuccess(SessionDescription description) {}

        @Override
        public void onSetSuccess() {}
    }

    // Reports the remote video's size whenever it changes.
    public final class FrameSizeSink implements VideoSink {
        public final WebRtcPeer owner = WebRtcPeer.this;
        /**
         * Both start at 0, so the first frame with a real size is always reported.
         */
        public int width = 0;
        public int height = 0;
        public final String key;

        public FrameSizeSink(String key) {
            this.key = key;
        }

        @Override
        public final void onFrame(VideoFrame frame) {
            int rotatedWidth = frame.getRotatedWidth();
            int rotatedHeight = frame.getRotatedHeight();
            // Only size changes are posted, for example a rotation from 640x480 to 480x640; a
            // frame of unchanged size costs only this comparison.
            if (rotatedWidth == width && rotatedHeight == height) return;
            width = rotatedWidth;
            height = rotatedHeight;
            listener.post(new FrameSizeUpdateTask(this, rotatedWidth, rotatedHeight));
        }
    }
}

/*
 * Turns one raw stats sample for a peer into a JSON snapshot and applies it to the peer and the
 * call engine. If the sample names a candidate pair, it works out relay and metered use, debounces
 * the metered flag in the peer's LinkState, and may renotify the link or retune bitrate.
 * Everything after that runs only when the engine has a session and still maps the peer id to this
 * binding's endpoint. In that case it stores the snapshot, logs a throttled summary line, and may
 * force a relay path after degradation. It also logs first-media and pair-change events, runs the
 * audio watchdog, and finally publishes state.
 */
package app.call;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import app.gravity.GravityUtils;
import dev.peldenex.gravity.call.AudioWatchdog;
import dev.peldenex.gravity.call.CallEndpoint;
import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.CallQualityUtil;
import dev.peldenex.gravity.call.WebRtcMediaController;
import dev.peldenex.gravity.call.WebRtcPeer;
import dev.peldenex.gravity.call.WebRtcPeer.StatsSample;

/**
 * Handles one stats sample of a peer: builds the stats JSON, updates the
 * peer's relay state, logs the snapshot on the {@link CallEngine} and runs
 * the path switch check and the audio watchdog.
 */
public final class StatsReportTask implements Runnable {

    /**
     * Supplies the peer whose sample this is; a closed peer makes run do nothing at all.
     */
    public final StatsReportCallback callback;
    /**
     * The raw sample; its candidate types select the relay branch, and its timestamp is the clock
     * for link evaluation.
     */
    public final StatsSample report;
    /**
     * Carries the endpoint, the engine and the initiator flag, which gates the summary log.
     */
    public final PeerBinding binding;

    /**
     * Nothing is checked here; run dereferences all three values, so a null one throws when the
     * task runs.
     */
    public StatsReportTask(StatsReportCallback target, StatsSample statsReport, PeerBinding binding) {
        callback = target;
        report = statsReport;
        this.binding = binding;
    }

    /** Sign of a value as -1, 0 or 1; NaN counts as 0. */
    private static int signOf(double value) {
        // Missing keys are read with a default of -1, so with this a missing count, a zero count
        // and a positive count fall into three different classes (-1, 0, 1).
        return value < 0.0 ? -1 : value > 0.0 ? 1 : 0;
    }

    @Override
    public void run() {
        StatsReportCallback localTarget = callback;
        StatsSample localReport = report;
        // Returning here also skips the engine maps and publishState, so a closed peer leaves no
        // trace of this sample.
        if (localTarget.peer.closed) return;
        JSONObject statsJson;
        // The snapshot is built against the peer's previous stats; any failure is logged and
        // replaced by an empty object, so later has() checks are false and optDouble defaults
        // apply.
        try {
            statsJson = WebRtcPeer.buildStatsJson(localReport, localTarget.peer.previousStats);
        } catch (Throwable error) {
            android.util.Log.w("WebRTCPeer", "stats " + localTarget.peer.peerId + ": " + error);
            statsJson = new JSONObject();
        }
        // With neither candidate type known, the peer's relayed, metered and via fields and its
        // LinkState are left as they were.
        if (localReport.localCandidateType != null || localReport.remoteCandidateType != null) {
            // Derive relay usage from the selected candidate pair.
            WebRtcPeer p = localTarget.peer;
            // A null host set counts as empty, which leaves metered false whatever the pair is.
            java.util.Set<String> meteredHosts = p.meteredHosts != null
                    ? p.meteredHosts : Collections.<String>emptySet();

            boolean localRelay = "relay".equals(localReport.localCandidateType);
            boolean remoteRelay = "relay".equals(localReport.remoteCandidateType);
            boolean metered = false;
            if (!meteredHosts.isEmpty()) {
                // The local relay host comes from the TURN URL first and falls back to the
                // normalized local address; if both give null, the local side is not metered.
                if (localRelay) {
                    String host = localReport.localUrl != null
                            ? IceConfig.turnHost(localReport.localUrl) : null;
                    if (host == null) host = IceConfig.normalizeHost(localReport.localAddress);
                    metered = host != null && meteredHosts.contains(host);
                }
                // The remote side is checked only when the local side did not already match.
                if (!metered && remoteRelay) {
                    String host = IceConfig.normalizeHost(localReport.remoteAddress);
                    metered = host != null && meteredHosts.contains(host);
                }
            }

            // When both sides are relay, the local address wins.
            String address = null;
            if (localRelay) address = localReport.localAddress;
            else if (remoteRelay) address = localReport.remoteAddress;

            boolean relay = localRelay || remoteRelay;
            // Link evaluation uses the sample's own timestamp, while the engine logging below uses
            // the wall clock.
            long now = localReport.timestamp;
            boolean tierCapped = p.tierConfig.constrained;

            LinkState cs = p.linkState;
            // The first sample after connecting takes the metered flag at once. After that, a
            // change must be seen on two samples in a row. Example: with hasPending false, samples
            // true, false, true, true set count to 1, 0 and 1, and the fourth reaches 2 and
            // flips hasPending to true.
            boolean isFirst = !cs.connected;
            // isFirst is read before this assignment, so only the first sample after a disconnect
            // is treated as first.
            cs.connected = true;
            if (isFirst) {
                cs.hasPending = metered;
                cs.count = 0;
            } else if (metered == cs.hasPending) {
                cs.count = 0;
            } else {
                cs.count++;
                if (cs.count >= 2) {
                    cs.hasPending = metered;
                    cs.count = 0;
                }
            }
            // Set before evaluate so the decision sees this sample's tier constraint.
            cs.active = tierCapped;

            // The decision supplies linkChanged, constrained and tierChanged for the steps below.
            LinkDecision r = cs.evaluate(now, isFirst);

            // Peer fields are written after evaluation, so either notification call below sees
            // this sample's values.
            p.relayed = relay;
            p.metered = metered;
            p.viaAddress = address;
            if (r.linkChanged) {
                p.notifyLinkChanged();
            } else {
                p.notifyLinkIfChanged();
            }
            // Bitrate is retuned only when the constrained flag flips, with reason "tier" if the
            // tier changed and null otherwise.
            if (r.constrained != p.constrained) {
                p.constrained = r.constrained;
                p.retuneBitrate(r.tierChanged ? "tier" : null, null);
            }
        }

        String peerId = localTarget.peer.peerId;
        CallEndpoint target = binding.peer;
        boolean logPeer = binding.initiator;
        CallEngine engine = binding.call;
        // The reference comparison drops late samples from an endpoint that has been replaced
        // under the same peer id. Those samples also skip publishState.
        if (engine.session != null && engine.peers.get(peerId) == target) {
            // The snapshot is stored on every passing sample, even when the log line below is
            // throttled.
            engine.stats.put(peerId, statsJson);
            long logNow = System.currentTimeMillis();
            Long lastMeteredAt = engine.statsLogged.get(peerId);
            // A peer never logged gets 0, which counts as recent, but then previous is null and
            // the snapshot is logged anyway. Example: last log at 1000 and now 61500 gives 60500,
            // which is not recent.
            long lastLog = lastMeteredAt == null ? 0 : logNow - lastMeteredAt;
            // Only the initiator side logs, and this path stops logging once the engine-wide
            // sequence reaches 150.
            boolean significant = logPeer && engine.sequence < 150;
            if (significant) {
                JSONObject previous = engine.statsPrevious.get(peerId);
                // Sequence values 0 to 5 are logged whether or not anything changed.
                boolean warmedUp = engine.sequence >= 6;
                boolean recent = lastLog < 60000L;
                // Strings are compared directly and rates go through isNumberChanged. RTT and loss
                // count only when their bucket changes, and PLI and FEC counts only when their
                // sign class changes.
                boolean anomalies = previous == null
                        || GravityUtils.isStringChanged(previous, statsJson, "outCodec")
                        || GravityUtils.isStringChanged(previous, statsJson, "inCodec")
                        || GravityUtils.isStringChanged(previous, statsJson, "outEncoder")
                        || GravityUtils.isStringChanged(previous, statsJson, "inDecoder")
                        || GravityUtils.isStringChanged(previous, statsJson, "outLimit")
                        || previous.optDouble("outWidth", -1) != statsJson.optDouble("outWidth", -1)
                        || previous.optDouble("outHeight", -1) != statsJson.optDouble("outHeight", -1)
                        || GravityUtils.isStringChanged(previous, statsJson, "localType")
                        || GravityUtils.isStringChanged(previous, statsJson, "remoteType")
                        || GravityUtils.isStringChanged(previous, statsJson, "relayProtocol")
                        || !java.util.Objects.equals(
                        GravityUtils.getRelayAddress(previous),
                        GravityUtils.getRelayAddress(statsJson))
                        || GravityUtils.isNumberChanged(previous, statsJson, "availableOutKbps")
                        || GravityUtils.isNumberChanged(previous, statsJson, "outKbps")
                        || GravityUtils.bucketLarge(previous.optDouble("rttMs", -1))
                        != GravityUtils.bucketLarge(statsJson.optDouble("rttMs", -1))
                        || GravityUtils.isNumberChanged(previous, statsJson, "outRetransKbps")
                        || signOf(previous.optDouble("outPliCount", -1))
                        != signOf(statsJson.optDouble("outPliCount", -1))
                        || signOf(previous.optDouble("inFecPackets", -1))
                        != signOf(statsJson.optDouble("inFecPackets", -1))
                        || GravityUtils.bucketSmall(previous.optDouble("inLossPct", -1))
                        != GravityUtils.bucketSmall(statsJson.optDouble("inLossPct", -1))
                        || GravityUtils.bucketSmall(previous.optDouble("outLossPct", -1))
                        != GravityUtils.bucketSmall(statsJson.optDouble("outLossPct", -1));
                // After the first samples, an unchanged snapshot within a minute is not logged again.
                if (!warmedUp || !recent || anomalies) {
                    // These three fields are updated only when a line is logged, so the next
                    // comparison is against the last logged snapshot, not the last sample.
                    engine.sequence++;
                    engine.statsPrevious.put(peerId, statsJson);
                    engine.statsLogged.put(peerId, logNow);
                    WebRtcMediaController output = engine.media;
                    // A value that is absent prints as "-", so a missing level is not shown as 0.
                    String outLevel = statsJson.has("audioOutLevel")
                            ? String.format(Locale.US, "%.2f", statsJson.optDouble("audioOutLevel", 0)) : "-";
                    String inLevel = statsJson.has("audioInLevel")
                            ? String.format(Locale.US, "%.2f", statsJson.optDouble("audioInLevel", 0)) : "-";
                    String outEnergy = statsJson.has("audioOutEnergy")
                            ? String.format(Locale.US, "%.3f", statsJson.optDouble("audioOutEnergy", 0)) : "-";
                    String inEnergy = statsJson.has("audioInEnergy")
                            ? String.format(Locale.US, "%.3f", statsJson.optDouble("audioInEnergy", 0)) : "-";
                    // The route is "-" when the engine has no media controller.
                    String route = output != null ? output.getCurrentAudioRoute() : "-";
                    String loss = statsJson.has("inLossPct")
                            ? String.format(Locale.US, "%.1f", statsJson.optDouble("inLossPct", 0)) : "-";
                    String outLoss = statsJson.has("outLossPct")
                            ? String.format(Locale.US, "%.1f", statsJson.optDouble("outLossPct", 0)) : "-";
                    StringBuilder sb = new StringBuilder("stats peer=")
                            .append(peerId)
                            .append(" out=").append(CallEngine.optRoundedOrDash("outWidth", statsJson))
                            .append("x").append(CallEngine.optRoundedOrDash("outHeight", statsJson))
                            .append("@").append(CallEngine.optRoundedOrDash("outFps", statsJson))
                            .append(" ").append(CallEngine.optRoundedOrDash("outKbps", statsJson)).append("k")
                            .append(" ").append(CallEngine.optStringOrDash("outCodec", statsJson))
                            .append(" ").append(CallEngine.optStringOrDash("outEncoder", statsJson))
                            .append(" limit=").append(CallEngine.optStringOrDash("outLimit", statsJson))
                            .append(" in=").append(CallEngine.optRoundedOrDash("inWidth", statsJson))
                            .append("x").append(CallEngine.optRoundedOrDash("inHeight", statsJson))
                            .append("@").append(CallEngine.optRoundedOrDash("inFps", statsJson))
                            .append(" ").append(CallEngine.optRoundedOrDash("inKbps", statsJson)).append("k")
                            .append(" ").append(CallEngine.optStringOrDash("inCodec", statsJson))
                            .append(" ").append(CallEngine.optStringOrDash("inDecoder", statsJson))
                            .append(" loss=").append(loss).append("%")
                            .append(" jit=").append(CallEngine.optRoundedOrDash("inJitterMs", statsJson))
                            .append(" rtt=").append(CallEngine.optRoundedOrDash("rttMs", statsJson))
                            .append(" pair=").append(CallEngine.optStringOrDash("localType", statsJson))
                            .append("/").append(CallEngine.optStringOrDash("remoteType", statsJson))
                            .append(" abr=").append(CallEngine.optRoundedOrDash("availableOutKbps", statsJson))
                            .append(" mic=").append(outLevel)
                            .append(" spk=").append(inLevel)
                            .append(" aout=").append(CallEngine.optRoundedOrDash("audioOutKbps", statsJson)).append("k/").append(outEnergy)
                            .append(" ain=").append(CallEngine.optRoundedOrDash("audioInKbps", statsJson)).append("k/").append(inEnergy)
                            .append(" route=").append(route)
                            .append(" relay=").append(CallEngine.optStringOrDash("relayProtocol", statsJson));
                    sb.append(" oloss=").append(outLoss).append("%")
                            .append(" rtx=").append(CallEngine.optRoundedOrDash("outRetransKbps", statsJson)).append("k")
                            .append(" nack=").append(CallEngine.optRoundedOrDash("outNackCount", statsJson))
                            .append("/").append(CallEngine.optRoundedOrDash("inNackCount", statsJson))
                            .append(" pli=").append(CallEngine.optRoundedOrDash("outPliCount", statsJson))
                            .append(" fec=").append(CallEngine.optRoundedOrDash("inFecPackets", statsJson))
                            .append("/").append(CallEngine.optRoundedOrDash("inFecDiscarded", statsJson));
                    // The via address is added only when the snapshot names a relay protocol.
                    if (statsJson.has("relayProtocol")) {
                        sb.append(" via=").append(CallEngine.optStringOrDash("localAddress", statsJson));
                    }
                    // The full snapshot is passed along with the text line.
                    engine.logEvent(sb.toString(), statsJson);
                }
            }
            // The monitor and first-connect time are keyed by the endpoint's own getPeerId(), not
            // the stats peer's id.
            String peerSid = target.getPeerId();
            CallQualityUtil.QualityMonitor monitor = engine.qualityMonitors.get(peerSid);
            Long connectedAt = engine.firstConnectedAt.get(peerSid);
            // The path switch check runs only once the endpoint has a first-connected time and its
            // monitor has not yet alerted.
            if (monitor != null && connectedAt != null && !monitor.alerted) {
                CallQualityUtil.Degradation deg = null;
                try {
                    // A missing key gives NaN, which becomes null below; missing loss or RTT also
                    // becomes null instead of a number.
                    double availKbps = statsJson.optDouble("availableOutKbps");
                    // Time since first connect, by wall clock.
                    long elapsed = logNow - connectedAt;
                    String lType = statsJson.optString("localType", null);
                    String rTypeRaw = statsJson.optString("remoteType", null);
                    Double loss = statsJson.has("outLossPct")
                            ? Double.valueOf(statsJson.optDouble("outLossPct")) : null;
                    Double rtt = statsJson.has("rttMs")
                            ? Double.valueOf(statsJson.optDouble("rttMs")) : null;
                    Double abrVal = Double.isNaN(availKbps) ? null : Double.valueOf(availKbps);
                    deg = monitor.push(
                            elapsed, lType, rTypeRaw, loss, rtt,
                            engine.iceConfig.hasTurnServer(), abrVal);
                } catch (Throwable error) {
                    android.util.Log.w("NativeCall", "path switch " + peerSid + ": " + error);
                }
                // On degradation the switch is logged and relay is forced. A task holding the
                // engine and endpoint is queued 10 seconds later even if forceRelay threw.
                if (deg != null) {
                    double minRtt = deg.minRtt;
                    double rMedian = deg.rttMedian;
                    double outLossMed = deg.lossMedian;
                    StringBuilder ev = new StringBuilder("path_switch");
                    ev.append(" peer=").append(peerSid);
                    ev.append(" reason=").append(deg.reason);
                    // NaN medians print as "-" rather than "NaN".
                    ev.append(" loss=").append(
                            Double.isNaN(outLossMed) ? "-" : String.format(Locale.US, "%.1f", outLossMed));
                    ev.append("% rtt=").append(
                            Double.isNaN(rMedian) ? "-" : String.valueOf(Math.round(rMedian)));
                    ev.append("/").append(
                            Double.isNaN(minRtt) ? "-" : String.valueOf(Math.round(minRtt)));
                    engine.logEvent(ev.toString(), null);
                    try {
                        target.forceRelay();
                    } catch (Throwable error) {
                        android.util.Log.w("NativeCall", "forceRelay " + peerSid + ": " + error);
                    }
                    engine.backgroundQueue.postDelayed(
                            new com.getcapacitor.ReleaseOrRevertRunnable(engine, 3, target), 10000L);
                }
            }
            // The per-peer set is created lazily and lets each first_* event be logged at most
            // once for this peer id.
            Set<String> seenNames = engine.firstEventsSeen.get(peerId);
            if (seenNames == null) {
                seenNames = new HashSet<>();
                engine.firstEventsSeen.put(peerId, seenNames);
            }
            // Clamped so that a lastStatsAt later than now gives age 0 instead of a negative
            // value.
            long eventAge = Math.max(0, logNow - engine.lastStatsAt);
            engine.logOnceIfPositive(seenNames, "first_audio_out", statsJson, "audioOutKbps", peerId, eventAge);
            engine.logOnceIfPositive(seenNames, "first_audio_in", statsJson, "audioInKbps", peerId, eventAge);
            engine.logOnceIfPositive(seenNames, "first_video_out", statsJson, "outKbps", peerId, eventAge);
            engine.logOnceIfPositive(seenNames, "first_video_in", statsJson, "inKbps", peerId, eventAge);
            // Holds the last pair_change line per peer id, so an unchanged pair is not logged
            // again. Example: host/host twice logs once, then host/relay logs with relay=1.
            Map<String, String> lastRates = engine.statsRates;
            String local = statsJson.optString("localType", null);
            String remote = statsJson.optString("remoteType", null);
            // With both types absent, nothing is logged and the stored line stays as it was.
            if (local != null || remote != null) {
                boolean relay = "relay".equals(local) || "relay".equals(remote);
                StringBuilder sb = new StringBuilder("pair_change");
                sb.append(" peer=").append(peerId);
                sb.append(" pair=").append(local == null ? "-" : local)
                        .append("/").append(remote == null ? "-" : remote);
                sb.append(" relay=").append(relay ? 1 : 0);
                String line = sb.toString();
                if (!line.equals(lastRates.get(peerId))) {
                    lastRates.put(peerId, line);
                    engine.logEvent(line, null);
                }
            }
            // Audio watchdog: 5s after the start, outgoing audio that stays silent
            // for 3s triggers a rebind; if it is still silent 5s after that, a
            // notify is raised once.
            AudioWatchdog.WatchdogAction rebind = AudioWatchdog.WatchdogAction.REBIND;
            AudioWatchdog.WatchdogAction notify = AudioWatchdog.WatchdogAction.NOTIFY;
            CallEndpoint p = target;
            String sid = p.getPeerId();
            // The watchdog runs only once the endpoint has a first-connected time and the sample
            // carries an audio rate.
            if (engine.firstConnectedAt.get(sid) != null
                    && (statsJson.has("audioOutKbps") || statsJson.has("audioInKbps"))) {
                AudioWatchdog dm = engine.watchdogs.get(sid);
                if (dm == null) {
                    dm = new AudioWatchdog();
                    engine.watchdogs.put(sid, dm);
                }
                WebRtcMediaController mediaRef = engine.media;
                boolean micOn = mediaRef != null && mediaRef.isAudioEnabled();
                boolean sessionOn = mediaRef != null && mediaRef.audioSessionActive;
                // Missing or NaN rates and energy are treated as 0, so a sample with only the
                // outgoing rate reads incoming as silent.
                double audioOutKbps = statsJson.optDouble("audioOutKbps", 0);
                if (Double.isNaN(audioOutKbps)) audioOutKbps = 0;
                double audioInKbps = statsJson.optDouble("audioInKbps", 0);
                if (Double.isNaN(audioInKbps)) audioInKbps = 0;
                double audioInEnergy = statsJson.optDouble("audioInEnergy", 0);
                if (Double.isNaN(audioInEnergy)) audioInEnergy = 0;
                // The same engine-relative time used for the first-event age; the 5, 3 and 5
                // second limits below are measured on it.
                long elapsed = Math.max(0, logNow - engine.lastStatsAt);
                AudioWatchdog.WatchdogAction none = AudioWatchdog.WatchdogAction.NONE;
                // Outgoing counts as silent only while the mic is enabled and the rate is zero.
                // Incoming counts as silent when data arrives with zero energy.
                boolean out = micOn && audioOutKbps == 0;
                boolean in = audioInKbps > 0 && audioInEnergy == 0;
                AudioWatchdog.WatchdogDecision pick;
                // After the alert the watchdog only reports the direction and never acts again.
                if (dm.alerted) {
                    String dir = out && in ? "both" : out ? "out" : in ? "in" : null;
                    pick = new AudioWatchdog.WatchdogDecision(dir, none);
                } else if (elapsed < 5000) {
                    pick = new AudioWatchdog.WatchdogDecision(null, none);
                } else {
                    // Each timer keeps the time of its first silent sample and is cleared by any
                    // non-silent sample.
                    dm.outSince = out ? (dm.outSince == null ? elapsed : dm.outSince) : null;
                    dm.inSince = in ? (dm.inSince == null ? elapsed : dm.inSince) : null;
                    // Only outgoing silence starts a rebind or a notify; incoming silence only
                    // shows in the direction.
                    boolean deadOut = dm.outSince != null && elapsed - dm.outSince >= 3000;
                    boolean deadIn = dm.inSince != null && elapsed - dm.inSince >= 3000;
                    String dir = deadOut && deadIn ? "both" : deadOut ? "out" : deadIn ? "in" : null;
                    if (dm.deadSince == null) {
                        if (!deadOut) { pick = new AudioWatchdog.WatchdogDecision(dir, none); }
                        else { dm.deadSince = elapsed; dm.outSince = null; dm.inSince = null;
                            pick = new AudioWatchdog.WatchdogDecision(dir, rebind); }
                    } else if (elapsed - dm.deadSince < 5000) {
                        pick = new AudioWatchdog.WatchdogDecision(null, none);
                    } else {
                        // Continuing the example: at 13000 the out timer has run 3000 and
                        // deadSince is 5000 behind, so the alert is set and a notify is returned.
                        if (deadOut) dm.alerted = true;
                        pick = new AudioWatchdog.WatchdogDecision(dir, deadOut ? notify : none);
                    }
                }
                AudioWatchdog.WatchdogAction act = pick.action;
                if (act != AudioWatchdog.WatchdogAction.NONE) {
                    // Read after this sample's update, so a rebind logs 1 and a notify logs 2.
                    int level = dm.alerted ? 2 : dm.deadSince == null ? 0 : 1;
                    String deadDirection = pick.deadDirection;
                    String actionName = act == rebind ? "rebind" : act == notify ? "notify" : "none";
                    StringBuilder sb = new StringBuilder("audio_watchdog");
                    sb.append(" n=").append(level);
                    sb.append(" dead=").append(deadDirection == null ? "-" : deadDirection);
                    sb.append(" out=").append(Math.round(audioOutKbps));
                    sb.append(" in=").append(Math.round(audioInKbps)).append("/")
                            .append(String.format(Locale.US, "%.3f", audioInEnergy));
                    sb.append(" mic=").append(micOn ? 1 : 0);
                    sb.append(" active=").append(sessionOn ? 1 : 0);
                    sb.append(" action=").append(actionName);
                    engine.logEvent(sb.toString(), null);
                    // Each action is followed by an audio probe line for the endpoint.
                    engine.logEvent(engine.audioProbe("watchdog", p), null);
                    // A rebind stops and restarts the audio session and then toggles the track off
                    // and back to its former state. Failures are only logged.
                    if (pick.action == rebind) {
                        if (mediaRef != null) {
                            try {
                                mediaRef.stopAudioSession();
                                mediaRef.startAudioSession();
                                org.webrtc.MediaStreamTrack track = mediaRef.audioTrack;
                                if (track != null) {
                                    try {
                                        boolean en = track.enabled();
                                        track.setEnabled(false);
                                        track.setEnabled(en);
                                    } catch (Exception error) {
                                        android.util.Log.w("WebRTCMedia", "restartAudio: " + error);
                                    }
                                }
                            } catch (Throwable error) {
                                android.util.Log.w("NativeCall", "restartAudio: " + error);
                            }
                        }
                    } else {
                        engine.emitError("audio_dead");
                    }
                }
            }
            // Runs on every sample that passes the session and endpoint check, whether or not
            // anything was logged.
            engine.publishState();
        }
    }
}

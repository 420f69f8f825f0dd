/*
 * Processes one parsed signaling message on the scheduler thread. It drops messages from an older
 * connection generation, from a closed socket, or when the engine has no join request. Otherwise
 * it may mark the call as recovering and may take the local identity from the first hello. It then
 * either hands the message to the session or queues it in pendingSignals for later.
 */
package app.call;

import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.CallRef;
import dev.peldenex.gravity.call.CallTelemetry;

import org.json.JSONObject;

public final class HandleMessageTask implements Runnable {
    public final int generation;
    public final JSONObject message;
    public final SignalSocket.SocketCallbacks owner;

    public HandleMessageTask(SignalSocket.SocketCallbacks owner, int generation, JSONObject message) {
        this.owner = owner;
        this.generation = generation;
        this.message = message;
    }

    @Override
    public final void run() {
        SignalSocket.SocketCallbacks callbacks = this.owner;
        SignalSocket socket = callbacks.outer;
        // The generation captured when the listener was created must equal the socket's current
        // one. Messages still arriving from a socket that a later connect() cancelled are
        // discarded here.
        if (this.generation == socket.generation) {
            if (!socket.closed) {
                CallRef call = socket.call;
                if (call.call.joinRequest != null) {
                    String type = this.message.optString("type", "");
                    // These three types set recovering whatever their call_id is. Any other type
                    // sets it only when its call_id equals the join request's non-null callId.
                    if ("call_ws_hello".equals(type) || "call_state".equals(type) || "call_state_pending".equals(type)) {
                        call.call.recovering = true;
                    } else {
                        String id = call.call.joinRequest.callId;
                        if (id != null && id.equals(this.message.optString("call_id", ""))) {
                            call.call.recovering = true;
                        }
                    }
                    if ("call_state_pending".equals(type)) {
                        call.call.logEvent("state_pending", null);
                    }
                    // The local identity is taken from a hello only while no session exists and
                    // myId is still unset.
                    if (call.call.session == null) {
                        if (call.call.myId == null) {
                            if ("call_ws_hello".equals(type)) {
                                String pid = this.message.optString("participant", "");
                                String userId = this.message.optString("user_id", "");
                                String id2 = "";
                                // user_id wins. Otherwise id2 is ParticipantIds.ownerOf(pid) when
                                // that is non-null, and an empty result skips the setup.
                                if (userId.isEmpty()) {
                                    if (androidx.emoji2.text.ParticipantIds.ownerOf(pid) != null) {
                                        id2 = androidx.emoji2.text.ParticipantIds.ownerOf(pid);
                                    }
                                } else {
                                    id2 = userId;
                                }
                                if (!id2.isEmpty()) {
                                    call.call.myId = id2;
                                    // Without a participant field, a participant id is built from
                                    // id2 and the deviceId known at this point.
                                    call.call.myPid = pid.isEmpty() ? androidx.emoji2.text.ParticipantIds.of(id2, call.call.deviceId) : pid;
                                    CallEngine engine = call.call;
                                    String localPid = call.call.myPid;
                                    // The device id is the part of the participant id after the first dot.
                                    int dot = localPid == null ? -1 : localPid.indexOf('.');
                                    // Example: a myPid of "u1.d7" gives deviceId "d7", while "u1"
                                    // or "u1." gives null, even if a deviceId was set before.
                                    engine.deviceId = dot >= 0 && dot + 1 < localPid.length() ? localPid.substring(dot + 1) : null;
                                    CallTelemetry diagnostics = call.call.diag;
                                    String pid2 = call.call.myPid;
                                    // The pid is written while holding the telemetry object's
                                    // monitor.
                                    synchronized (diagnostics) {
                                        diagnostics.pid = pid2;
                                    }
                                    call.call.logEvent("myId from hello pid=" + call.call.myPid, null);
                                    // startSession runs only after myId, myPid, deviceId and the
                                    // telemetry pid are set, so the new session can read the
                                    // identity from the hello.
                                    call.call.startSession();
                                }
                            }
                        }
                    }
                    // Messages go straight to the session only once it exists and signalingReady is
                    // set. Otherwise they are appended to pendingSignals in arrival order.
                    if (call.call.session != null && call.call.signalingReady) {
                        call.call.session.handleMessage(this.message);
                        return;
                    } else {
                        call.call.pendingSignals.addLast(this.message);
                        return;
                    }
                }
            }
        }
    }
}

/*
 * Runs one of four jobs chosen by taskType, casting subject and argument to the types that case
 * needs. Case 0 ends a timed-out ring, case 1 hands an Intent to an IntentHandler, case 2 runs a
 * wrapped Runnable under the wrapper's thread priority and StrictMode policy, and any other value
 * registers a remote track with a WebRtc peer and reports it.
 */
package dev.peldenex.gravity;

import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;

import app.call.PendingCallStore;
import app.call.RingDiagnostics;

import concurrent.PriorityRunnable;

import dev.peldenex.gravity.call.CallEvent;
import dev.peldenex.gravity.call.WebRtcPeer;

import intents.IntentHandler;

import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoTrack;

/** Runs one of several small tasks, selected by {@code taskType}. */
public final class DispatchRunnable implements Runnable {
    public final int taskType;

    public final Object subject;

    public final Object argument;

    public DispatchRunnable(Object subject, int taskType, Object argument) {
        this.taskType = taskType;
        this.subject = subject;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0: {
                // Ring timed out: report, cancel the ring and clear the pending call.
                Context context = (Context) subject;
                String callId = (String) argument;
                // Diagnostics load the pending call before clearPending runs for the same callId
                // below.
                RingDiagnostics.report(context, PendingCallStore.loadPending(context), "timed_out");
                CallNotifier.cancelRingWithReason(context, callId, CallEvent.CallOutcome.TIMED_OUT);
                PendingCallStore.clearPending(context, callId);

                return;
            }
            case 1: {
                ((IntentHandler) subject).handle((Intent) argument);
                return;
            }
            case 2: {
                PriorityRunnable wrapper = (PriorityRunnable) subject;
                Runnable target = (Runnable) argument;
                // Priority and policy are applied to the current thread before target runs and are
                // not restored afterwards, so they stay in force for whatever that thread runs
                // next.
                android.os.Process.setThreadPriority(wrapper.priority);

                StrictMode.ThreadPolicy strictModeThreadPolicy = wrapper.threadPolicy;
                // A null policy leaves the thread's existing StrictMode policy as it was.
                if (strictModeThreadPolicy != null) {
                    StrictMode.setThreadPolicy(strictModeThreadPolicy);
                }
                target.run();
                return;
            }
            default: {
                WebRtcPeer.PeerObserver self = (WebRtcPeer.PeerObserver) subject;
                MediaStreamTrack track = (MediaStreamTrack) argument;
                if (!self.owner.closed) {
                    // Only video tracks are stored and given a FrameSizeSink, both keyed by the
                    // track id.
                    if (track instanceof VideoTrack) {
                        VideoTrack videoTrack = (VideoTrack) track;
                        self.owner.trackByKey.put(videoTrack.id(), videoTrack);
                        WebRtcPeer.FrameSizeSink sink = self.owner.new FrameSizeSink(videoTrack.id());
                        self.owner.sinkByKey.put(videoTrack.id(), sink);

                        try {
                            // A failure to attach the sink is swallowed, so the track is still
                            // reported to the listener below.
                            videoTrack.addSink(sink);
                        } catch (Exception ignored) {
                        }
                    }

                    // Every track, video or not, is reported with true while the peer is open.
                    self.owner.listener.onTrack(self.owner.peerId, track, true);
                }
                return;
            }
        }
    }
}

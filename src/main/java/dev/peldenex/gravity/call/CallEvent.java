/*
 * Tracks the one ringing call and its latest outcome as static state, and tells listeners of every
 * outcome other than a ring. record sets both fields together under the class lock. It then posts
 * the listener loop to the main looper after the lock is released.
 */
package dev.peldenex.gravity.call;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The outcome of the incoming ring: the ringing call, the latest outcome, and the listeners (the
 * ring screen) told of each outcome on the main thread.
 */
public final class CallEvent {
    public enum CallOutcome { RINGING, ANSWERED, DECLINED, TIMED_OUT, CANCELLED }

    public interface CallEventListener {
        void onCallStateChanged(String callId, CallOutcome outcome);
    }

    /** The call that is ringing; null once its ring has an outcome. Guarded by CallEvent.class. */
    public static String currentCallId;
    public static CallOutcome currentOutcome;
    public static final CopyOnWriteArrayList<CallEventListener> listeners = new CopyOnWriteArrayList<>();

    public static void record(String callId, CallOutcome outcome) {
        synchronized (CallEvent.class) {
            // An outcome for another call than the ringing one leaves the ring as it is.
            if (outcome == CallOutcome.RINGING || currentCallId == null || callId == null
                    || callId.equals(currentCallId)) {
                currentOutcome = outcome;
                currentCallId = outcome == CallOutcome.RINGING ? callId : null;
            }
        }
        // A ring is no outcome: the ring screen closes on any event for its call, and the same
        // call can be pushed more than once (Firebase, JPush, the fallback socket).
        if (outcome == CallOutcome.RINGING) return;
        // This post happens even when the guard above kept the outcome out of the state.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (CallEventListener listener : listeners) listener.onCallStateChanged(callId, outcome);
        });
    }
}

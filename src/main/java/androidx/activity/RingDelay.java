/*
 * Works out the ring delay for diagnostics from a pending call's JSON. Example: received_at "1000"
 * and now 1500 give 500, since optLong reads the numeric string.
 */
package androidx.activity;

import org.json.JSONObject;

/**
 * Ring-delay helper for the call diagnostics.
 */
public final class RingDelay {

    /**
     * Milliseconds from the pending call's received_at (epoch ms, stored as a string) to now.
     * -1 when nothing is pending, when callId is given and names another call, or when the
     * pending call has no received_at.
     */
    public static long millisSinceReceived(String callId, long now, JSONObject pending) {
        if (pending == null || (callId != null && !callId.equals(pending.optString("call_id")))) return -1;
        long receivedAt = pending.optLong("received_at", -1);
        // A negative stored value is treated the same as a missing one.
        return receivedAt < 0 ? -1 : now - receivedAt;
    }
}

/*
 * Pure functions with no state. decide checks a saved ring in a fixed order and returns the first
 * reason that fails, so a stale entry for another call yields OTHER_CALL, not STALE.
 */
package dev.peldenex.gravity.call;

import app.call.PendingCallStore;

import org.json.JSONObject;

/** Whether the ring screen shows the pending call, and the answer URL it opens. */
public final class CallDecisionPolicy {

    /** SHOW, or why not; the name goes into the ring diagnostics. */
    public enum CallDecision { SHOW, NO_CALL, OTHER_CALL, STALE, ENDED }

    /**
     * The saved ring must exist, be the one the intent names (if it names one), be under a minute
     * old, and still be the call that is ringing.
     */
    public static CallDecision decide(JSONObject pending, String intentCallId, long now, String ringingCallId) {
        if (pending == null) return CallDecision.NO_CALL;
        String callId = pending.optString("call_id", "");
        // A null intentCallId skips this check, so a ring screen opened without a callId accepts
        // any pending call.
        if (intentCallId != null && !intentCallId.equals(callId)) return CallDecision.OTHER_CALL;
        if (PendingCallStore.isStale(pending.optLong("saved_at", 0L), now)) return CallDecision.STALE;
        if (!callId.equals(ringingCallId)) return CallDecision.ENDED;
        return CallDecision.SHOW;
    }

    /** The URL with answer=1 added, which makes MainActivity dismiss the keyguard. */
    public static String toPushUrl(String url) {
        // For example, "/c" becomes "/c?answer=1" and "/c?id=5" becomes "/c?id=5&answer=1".
        return url + (url.contains("?") ? "&" : "?") + "answer=1";
    }
}

/*
 * Turns a ring push into a diagnostic report. It derives the server base URL from ring_url and
 * caps reports per call id through the shared attemptsByCall map. It then builds the message and
 * severity and hands a ClientErrorReporter to a new thread. It returns without sending when push
 * is null, when ring_url has no /api/v1/ segment after index 0, or when the call's budget is
 * spent.
 */
package app.call;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;

import org.json.JSONObject;

import dev.peldenex.gravity.call.CallTelemetry;

public final class RingDiagnostics {
    /**
     * Shared across threads and guarded by synchronizing on the map itself; this class only adds
     * and updates entries.
     */
    public static final HashMap attemptsByCall = new HashMap();

    public static void report(Context context, JSONObject push, String event) {
        String ringUrl;
        String baseUrl = null;
        if (push == null) return;
        ringUrl = push.optString("ring_url", null);
        if (ringUrl != null) {
            int apiMarkerIndex = ringUrl.indexOf("/api/v1/");
            // For example, a ring_url of X/api/v1/ring gives the base X.
            if (apiMarkerIndex > 0) baseUrl = ringUrl.substring(0, apiMarkerIndex);
        }
        if (baseUrl == null) return;

        // A missing call_id becomes the empty string, so all such pushes share one budget.
        String callId = push.optString("call_id", "");
        int attemptNo = 1;
        // At most six reports are sent per call id.
        synchronized (attemptsByCall) {
            int attemptCount = attemptsByCall.containsKey(callId) ? (Integer) attemptsByCall.get(callId) : 0;
            if (attemptCount >= 6) return;
            // Counted before sending, so a report that later fails still uses up the budget. seq
            // is this count, e.g. 1 for a call's first report.
            attemptsByCall.put(callId, attemptCount + 1);
            attemptNo = attemptCount + 1;
        }

        String ringToken = push.optString("ring", null);
        String endpointUrl = baseUrl + "/api/v1/telemetry/client-error";
        String appVersion = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // A failed version lookup leaves appVersion empty instead of stopping the report.
            appVersion = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        } catch (Exception ignored) {
        }

        String message = "ring: " + event + " call=" + callId;
        String nullableCallId = callId.isEmpty() ? null : callId;
        String conversationId = push.optString("conversation_id", null);
        String firstEventToken = CallTelemetry.firstToken(event);
        // call_connect_failed maps to error, another first token that matches
        // FAILURE_EVENT_PATTERN maps to warn, and anything else, including a null token, maps to
        // info.
        String level = "call_connect_failed".equals(firstEventToken)
                ? "error"
                : (firstEventToken != null && CallTelemetry.FAILURE_EVENT_PATTERN.matcher(firstEventToken).find() ? "warn" : "info");

        new Thread(new ClientErrorReporter(endpointUrl, message, appVersion, ringToken, nullableCallId, conversationId, firstEventToken, level, attemptNo), "gravity-ring-diag").start();
    }
}

/*
 * Keeps at most one pending call payload in the "gravity_call_pending" preferences file, as string
 * values plus a saved_at time. savePending keeps only the listed keys and replaces the whole
 * stored entry, but only when nothing is stored, the stored entry is more than a minute old, the
 * call id is the same, or the new ts ranks at least as high. loadPending rebuilds a JSONObject
 * from the stored strings. clearPending wipes the file unless a different call id is stored.
 */
package app.call;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Persists the latest pending call push payload in shared preferences. */
public final class PendingCallStore {
    /**
     * Only these keys are copied on save and read back on load; any other payload field is
     * dropped.
     */
    public static final String[] PENDING_KEYS = {
        "kind", "conversation_id", "call_id", "media", "ts", "control",
        "answered_url", "hangup_url", "ring", "ring_url", "decline", "decline_url",
        "url", "actor_name", "title", "body", "origin", "avatar", "received_at"
    };

    public static void savePending(Context context, JSONObject data) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("gravity_call_pending", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // A payload whose call_id is missing or empty is ignored; otherwise it is saved when no
        // call is stored or when incoming() allows the replacement.
        if (data.optString("call_id", "").isEmpty() || (preferences.getString("call_id", null) != null && !incoming(data, preferences, now))) return;
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        // JSON nulls are skipped and every value is stored through String.valueOf, so a numeric ts
        // of 120 comes back from loadPending as the string "120".
        for (String key : PENDING_KEYS) if (data.has(key) && !data.isNull(key)) values.put(key, String.valueOf(data.opt(key)));
        // Clearing first stops keys that are absent from the new payload from surviving from the
        // previous call.
        SharedPreferences.Editor editor = preferences.edit().clear();
        for (Map.Entry<String, String> entry : values.entrySet()) editor.putString(entry.getKey(), entry.getValue());
        editor.putLong("saved_at", now).apply();
    }

    private static boolean incoming(JSONObject data, SharedPreferences preferences, long now) {
        // Once the stored entry is more than 60 s old, any new call replaces it.
        if (isStale(preferences.getLong("saved_at", 0), now)) return true;
        String oldId = preferences.getString("call_id", null), oldTs = preferences.getString("ts", null);
        String newId = data.optString("call_id", ""), newTs = data.optString("ts", null);
        if (oldId == null || oldId.equals(newId)) return true;
        // For example, a stored ts of "120.9" and a new ts of "119" rank 120 and 119, so the new
        // call is rejected; a missing or unparsable ts ranks -1 and always allows the replacement.
        long oldRank = transactionRank(oldTs), newRank = transactionRank(newTs);
        // A different call with an older ts does not replace the stored one.
        return oldRank < 0 || newRank < 0 || newRank >= oldRank;
    }

    private static long transactionRank(String value) {
        if (value == null || value.isEmpty()) return -1;
        try { return (long) Double.parseDouble(value); }
        catch (NumberFormatException ignored) { return -1; }
    }

    public static boolean isStale(long savedAt, long now) {
        // A savedAt of 0 is never stale; saved at 1000 and checked at 61001, the gap of 60001 ms
        // exceeds 60000, so the entry is stale.
        return savedAt > 0 && now - savedAt > 60000L;
    }

    public static JSONObject loadPending(Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("gravity_call_pending", Context.MODE_PRIVATE);
        // The presence of call_id is what marks a stored entry.
        if (preferences.getString("call_id", null) == null) return null;
        JSONObject data = new JSONObject();
        try {
            for (String key : PENDING_KEYS) {
                String value = preferences.getString(key, null);
                if (value != null) data.put(key, value);
            }
            // saved_at comes back as a long, while every other value comes back as a string.
            data.put("saved_at", preferences.getLong("saved_at", 0L));
        } catch (JSONException ignored) {}
        return data;
    }

    public static void clearPending(Context context, String callId) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("gravity_call_pending", Context.MODE_PRIVATE);
        if (callId != null) {
            String stored = preferences.getString("call_id", null);
            // A different stored call is left in place.
            if (stored != null && !stored.equals(callId)) return;
        }
        // A null callId clears whatever is stored.
        preferences.edit().clear().apply();
    }

    public static JSONObject parseJsonObject(String text) {
        // Any parse failure yields an empty object instead of an exception.
        try { return new JSONObject(text); } catch (Exception ignored) { return new JSONObject(); }
    }
}

/*
 * Pulls the call-engine config from the server and caches its field_trials string in the
 * gravity_call_diag preferences. The server base is the "base" key that JoinCallRunnable writes
 * into the same preferences, with a fixed fallback when that key is absent or empty.
 */
package app.call;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class EngineConfigSync {

    /**
     * Fetches {@code /api/v1/calls/engine-config} from the stored server base and
     * caches its {@code field_trials} value in {@code gravity_call_diag}.
     */
    public static void fetchEngineConfig(Context context) throws IOException, JSONException {
        SharedPreferences prefs = context.getSharedPreferences("gravity_call_diag", Context.MODE_PRIVATE);
        String base = prefs.getString("base", null);
        if (base == null || base.isEmpty()) base = "https://service.example/app";

        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/api/v1/calls/engine-config").openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setRequestProperty("Accept", "application/json");
        try {
            // A status other than 200 returns quietly and leaves the cached value as it was.
            // Connection errors and bad JSON reach the caller as IOException or JSONException, and
            // the finally block still disconnects.
            if (connection.getResponseCode() != 200) return;
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[8192];
                StringBuilder sb = new StringBuilder();
                int n;
                // cap the body so a huge response cannot balloon memory
                while ((n = in.read(buf)) > 0 && sb.length() < 16384) {
                    sb.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                }
                JSONObject json = new JSONObject(sb.toString());
                // A missing field_trials key yields an empty string, so a response without the key
                // replaces a non-empty cached value with empty.
                String trials = json.optString("field_trials", "");
                // Writing only on change skips the preferences write and the log line when a fetch
                // returns the same value again.
                if (!trials.equals(prefs.getString("field_trials", ""))) {
                    prefs.edit().putString("field_trials", trials).apply();
                    Log.i("EngineConfigSync", "field trials override cached: " + (trials.isEmpty() ? "(none)" : trials));
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}

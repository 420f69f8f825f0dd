/*
 * Reads the script one line at a time, replacing ${server} and ${token} with the running server's
 * base URL and access token. Each step is dispatched to AppHost, then pending service starts are
 * delivered and anything new is printed. Output lines start with "> " for the echoed step,
 * "result" or "error" for plugin calls, "event" for page events and "notification" for posted
 * notifications.
 */
package dev.peldenex.gravity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host run: starts the app as Android does and plays the host's part from a script
 * (-Dhost.script=FILE; format in README.md), printing each plugin result, each event the app sends
 * to the page and each notification it posts. Not part of the test suite (surefire runs *Test).
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {

    /**
     * Maps "Plugin.event" to the id from host.listen; insertion order keeps output in the order
     * listens were made.
     */
    private final Map<String, String> listeners = new LinkedHashMap<>();
    /**
     * Counts events already printed per listener, so each report prints only new ones.
     */
    private final Map<String, Integer> printed = new HashMap<>();
    /**
     * Notifications are keyed by channel, title and text, so one that is reposted or still showing
     * prints only once.
     */
    private final Set<String> notified = new HashSet<>();

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        for (String raw : Files.readAllLines(Paths.get(System.getProperty("host.script")))) {
            String line = raw.trim().replace("${server}", host.base()).replace("${token}", host.server.accessToken);
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Splits into at most three words: step name, first argument, and the rest of the
            // line.
            String[] w = line.split("\\s+", 3);
            // The JSON payload runs from the first '{' to the end of the line; a one-word line or
            // one without '{' gets an empty object.
            JSONObject json = new JSONObject(w.length > 1 && line.contains("{") ? line.substring(line.indexOf('{')) : "{}");
            switch (w[0]) {
                case "pref":
                    // w[1] names the preferences file, and w[2] holds a key and a value split at
                    // the first whitespace; a missing value throws.
                    host.context.getSharedPreferences(w[1], Context.MODE_PRIVATE).edit()
                            .putString(w[2].split("\\s+")[0], w[2].split("\\s+", 2)[1]).commit();
                    break;
                case "start":
                    // "start" with no JSON launches with a null intent.
                    host.start(MainActivity.class, json.length() == 0 ? null : intent(json));
                    break;
                case "listen":
                    listeners.put(w[1] + "." + w[2], host.listen(w[1], w[2]));
                    break;
                case "call":
                    // The first argument is "Plugin.method", split at the dot.
                    String[] pm = w[1].split("\\.");
                    JSONObject reply = host.call(pm[0], pm[1], json);
                    // On success, prints the data or "{}" when the reply has none.
                    System.out.println(reply.getBoolean("success") ? "result " + w[1] + " " + java.util.Objects.toString(reply.opt("data"), "{}")
                            : "error " + w[1] + " " + reply.get("error"));
                    break;
                case "intent":
                    host.newIntent(intent(json));
                    break;
                case "service":
                    host.context.startService(intent(json).setComponent(new ComponentName(host.context, "dev.peldenex.gravity." + w[1])));
                    break;
                case "broadcast":
                    host.context.sendBroadcast(intent(json).setComponent(new ComponentName(host.context, "dev.peldenex.gravity." + w[1])));
                    break;
                case "push":
                    System.out.println("pushed to " + host.server.push(json.toString()) + " socket(s)");
                    break;
                case "fcm":
                    Map<String, String> data = new HashMap<>();
                    for (Iterator<String> k = json.keys(); k.hasNext(); ) { String key = k.next(); data.put(key, json.getString(key)); }
                    // A fresh service instance is built for every fcm step.
                    Robolectric.buildService(CallMessagingService.class).create().get()
                            .onMessageReceived(new RemoteMessage.Builder("gravity@fcm").setData(data).build());
                    break;
                case "wait":
                    long end = System.currentTimeMillis() + Long.parseLong(w[1]);
                    // Idles the main looper every 20 ms of real time until the wait is over.
                    while (System.currentTimeMillis() < end) { host.idle(); Thread.sleep(20); }
                    break;
                default:
                    // Any unknown step aborts the whole run.
                    throw new IllegalArgumentException("unknown step: " + line);
            }
            // Runs after every step, so service starts and outputs caused by the step are seen
            // before the next line.
            host.deliverServices();
            report(host);
        }
        host.stop();
    }

    /** {"action", "data", other keys as string or boolean extras}. */
    private static Intent intent(JSONObject json) throws Exception {
        // The action defaults to VIEW when the JSON has none.
        Intent i = new Intent(json.optString("action", Intent.ACTION_VIEW));
        if (json.has("data")) i.setData(Uri.parse(json.getString("data")));
        for (Iterator<String> k = json.keys(); k.hasNext(); ) {
            String key = k.next();
            Object v = json.get(key);
            if (key.equals("action") || key.equals("data")) continue;
            // Booleans stay booleans; every other value, numbers included, becomes a string extra.
            if (v instanceof Boolean) i.putExtra(key, (Boolean) v); else i.putExtra(key, String.valueOf(v));
        }
        return i;
    }

    private void report(AppHost host) throws Exception {
        for (Map.Entry<String, String> l : listeners.entrySet()) {
            java.util.List<JSONObject> events = host.events(l.getValue());
            for (int i = printed.getOrDefault(l.getKey(), 0); i < events.size(); i++) {
                System.out.println("event " + l.getKey() + " " + events.get(i));
            }
            printed.put(l.getKey(), events.size());
        }
        NotificationManager nm = (NotificationManager) host.context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            Bundle x = n.extras;
            String key = n.getChannelId() + "|" + x.get(Notification.EXTRA_TITLE) + "|" + x.get(Notification.EXTRA_TEXT);
            if (notified.add(key)) {
                System.out.println("notification channel=" + n.getChannelId() + " title=" + x.get(Notification.EXTRA_TITLE)
                        + " text=" + x.get(Notification.EXTRA_TEXT));
            }
        }
    }
}

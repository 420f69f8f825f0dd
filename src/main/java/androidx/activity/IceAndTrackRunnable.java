/*
 * Runs either an ICE-server fetch or a track detach, chosen by kind b; any kind but 9 fetches,
 * with a holding the URL and c the request task. The fetch always ends by posting a new
 * IceServersResultTask to the engine's worker, on success or failure. The worker alone then
 * decides what to do with the result, and generation and restart are copied from the request so
 * that a stale answer can be recognised there.
 */
package androidx.activity;

import android.util.Log;

import app.call.IceConfig;
import app.call.IceServersResultTask;

import dev.peldenex.gravity.call.CallEngine;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.webrtc.VideoTrack;

/**
 * Kind 8 (thread "gravity-ice"): GETs the ICE servers from url and hands the parsed result, or
 * null on any failure, to the engine's worker as a copy of the given IceServersResultTask. Kind 9 (main
 * thread): unbinds a removed remote track from the video tiles.
 */
public final class IceAndTrackRunnable implements Runnable {
    public final Object a;
    public final int b;
    public final Object c;

    public IceAndTrackRunnable(Object a, int b, Object c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    @Override
    public final void run() {
        if (b == 9) {
            CallEngine engine = ((CallEngine.PeerListener) a).engine;
            // When the tiles are already gone, the track is simply not detached.
            if (engine.tiles != null) engine.tiles.detachTrack((VideoTrack) c);
            return;
        }
        IceServersResultTask request = (IceServersResultTask) c;
        IceConfig result = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL((String) a).openConnection();
            // Connect and read each wait at most 6 s, so a hung server fails the fetch in roughly
            // 12 s at worst.
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setRequestProperty("Accept", "application/json");
            try {
                // Any status other than 200 leaves result null without throwing.
                if (connection.getResponseCode() == 200) {
                    try (InputStream in = connection.getInputStream()) {
                        StringBuilder sb = new StringBuilder();
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) sb.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                        result = IceConfig.fromJson(new JSONObject(sb.toString()));
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.w("NativeCall", "ice-servers: " + e);
        }
        request.call.backgroundQueue.post(new IceServersResultTask(request.call, request.generation, result, request.restart));
    }
}

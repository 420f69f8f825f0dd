package dev.peldenex.gravity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.json.JSONArray;

@CapacitorPlugin(name = "Share")
public class SharePlugin extends Plugin {
    /** 10 GiB per file */
    static final long MAX_BYTES = 10737418240L;

    private static final String TAG = "SharePlugin";
    /** the live plugin instance (latest wins) */
    private static SharePlugin instance;
    /** share that could not be delivered yet — handed over on the next getPendingShare */
    static volatile JSObject pendingShare;

    /** deletes the copied share files from the cache */
    @PluginMethod
    public void clearShare(PluginCall call) {
        // Resolves without waiting for the delete. Only direct children of shares are removed.
        final File dir = new File(getContext().getCacheDir(), "shares");
        new Thread(() -> deleteFiles(dir), "share-clear").start();
        call.resolve();
    }

    @PluginMethod
    public void getPendingShare(PluginCall call) {
        // Read and cleared under the lock that captureShare stores under, so a queued share is
        // handed out once and none stored in between is lost.
        JSObject share;
        synchronized (SharePlugin.class) {
            share = pendingShare;
            pendingShare = null;
        }
        JSObject ret = new JSObject();
        ret.put("share", share); // null = nothing pending
        call.resolve(ret);
    }

    /** returns a base64 slice of a file in the share cache to JS */
    @PluginMethod
    public void readChunk(PluginCall call) {
        String path = call.getString("path");
        // Missing offset defaults to -1 and missing len to 0, and both are rejected below.
        long offset = call.getData().optLong("offset", -1);
        int length = call.getData().optInt("len", 0);
        if (path == null || offset < 0 || length <= 0) { call.reject("bad args"); return; }
        File dir = new File(getContext().getCacheDir(), "shares");
        File f = new File(path);
        try { // refuse to serve anything outside the share cache
            // The separator is appended so a sibling such as "shares2", or the shares directory
            // itself, fails the prefix test.
            if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) { call.reject("outside share cache"); return; }
        } catch (Exception e) { call.reject("bad path"); return; }
        new Thread(() -> {
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                // Clamped to the bytes left. A 100-byte file read at offset 90 with len 50 returns
                // 10 bytes. An offset past the end returns empty data.
                int n = (int) Math.min(length, Math.max(0, raf.length() - offset));
                byte[] buf = new byte[n];
                raf.seek(offset);
                raf.readFully(buf);
                JSObject ret = new JSObject();
                ret.put("data", Base64.encodeToString(buf, Base64.NO_WRAP));
                call.resolve(ret);
            } catch (Exception e) { call.reject("read failed: " + e.getMessage()); }
        }, "share-read").start();
    }

    // ——— intent capture ———

    /** Reads an ACTION_SEND[_MULTIPLE] intent, copies every stream to app-private cache, delivers/queues. */
    public static void captureShare(Context ctx, Intent intent) {
        String action = intent.getAction();
        boolean single = Intent.ACTION_SEND.equals(action);
        boolean multi = Intent.ACTION_SEND_MULTIPLE.equals(action);
        // Only ACTION_SEND and ACTION_SEND_MULTIPLE are handled. A share with only text and no
        // streams is still captured.
        if (!single && !multi) return;
        java.util.ArrayList<Uri> streams = new java.util.ArrayList<>();
        if (single) {
            Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) streams.add(u);
        } else {
            java.util.ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) streams.addAll(list);
        }
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (streams.isEmpty() && (text == null || text.isEmpty())) return;
        // Copying can take long for large files, so it runs off the caller's thread.
        new Thread(() -> copyStreams(ctx, streams, text), "share-capture").start();
    }

    private static void deleteFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) //noinspection ResultOfMethodCallIgnored
            f.delete();
    }

    private static void copyStreams(Context ctx, java.util.List<Uri> streams, String text) {
        JSONArray files = new JSArray();
        File outDir = new File(ctx.getCacheDir(), "shares");
        outDir.mkdirs();
        ContentResolver cr = ctx.getContentResolver();
        for (Uri u : streams) {
            try {
                String name = queryName(cr, u);
                String mime = cr.getType(u);
                // The nanoTime prefix keeps two streams with the same display name from
                // overwriting each other.
                File out = new File(outDir, System.nanoTime() + "_" + sanitize(name));
                long size = 0;
                try (InputStream in = cr.openInputStream(u); java.io.FileOutputStream os = new java.io.FileOutputStream(out)) {
                    byte[] buf = new byte[1 << 20]; // 1 MiB streaming copy
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        size += n;
                        // A stream over the limit throws, is logged below and left out of files.
                        // The other streams still copy.
                        if (size > MAX_BYTES) throw new RuntimeException("over 10 GiB");
                        os.write(buf, 0, n);
                    }
                }
                JSObject f = new JSObject();
                f.put("path", out.getAbsolutePath());
                f.put("name", name);
                f.put("mime", mime != null ? mime : "application/octet-stream");
                f.put("size", size);
                files.put(f);
            } catch (Exception e) {
                Log.w(TAG, "could not copy shared stream " + u, e);
            }
        }
        // Nothing is delivered when no stream copied and there is no text.
        if (files.length() == 0 && (text == null || text.isEmpty())) return;
        JSObject payload = new JSObject();
        payload.put("files", files);
        payload.put("text", text != null ? text : "");
        if (!deliverShare(payload)) {
            synchronized (SharePlugin.class) {
                pendingShare = payload; // no live bridge yet → hand over on next getPendingShare
            }
        }
    }

    /** sends a copied share to the live JS handler as a `shareReceived` event; false when there is
     * no live bridge or the delivery failed, so the caller can queue it for `getPendingShare`. */
    public static boolean deliverShare(JSObject payload) {
        SharePlugin plugin = instance;
        if (plugin != null && plugin.getBridge() != null) {
            // The third argument asks Capacitor to retain the event until a listener is attached.
            try { plugin.notifyListeners("shareReceived", payload, true); return true; }
            catch (Exception e) { Log.w(TAG, "deliverShare failed", e); }
        }
        return false;
    }

    private static String queryName(ContentResolver cr, Uri u) {
        try (Cursor c = cr.query(u, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (col >= 0) { String n = c.getString(col); if (n != null && !n.isEmpty()) return n; }
            }
        } catch (Exception ignored) { }
        // Falls back to the last path segment, then to "file".
        String last = u.getLastPathSegment();
        return last != null ? last : "file";
    }

    private static String sanitize(String name) {
        // Path separators and reserved characters become "_", so "a/b:c.txt" becomes "a_b_c.txt".
        // A blank result falls back to "file".
        String s = (name == null ? "file" : name).replaceAll("[/\\\\:*?\"<>|]", "_").trim();
        return s.isEmpty() ? "file" : s;
    }

    @Override
    public void load() { instance = this; }
}

/*
 * Downloads an update APK, checks it, and hands it to the system installer, reporting each step to
 * JavaScript as "updateState" events. download() checks its arguments and either keeps or cancels
 * a running download. It then re-checks a file already on disk, or enqueues a DownloadManager
 * request while a poller thread reports progress. The receiver registered in load() claims the
 * completion broadcast under the instance lock, and onDownloadComplete checks status, size and
 * SHA-256 on a worker thread before emitting "ready". The download fields are shared between the
 * plugin, the poller and the receiver, always under the instance monitor.
 */
package dev.peldenex.gravity;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import androidx.activity.result.ActivityResult;

import cn.jiguang.a.b_2;
import cn.jiguang.av.x_2;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

// DownloadManager downloads the APK to app-specific external storage; ACTION_VIEW
// hands it to the system installer.
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

    /**
     * -1 means nothing is in flight. It is set by download(), reset when another version replaces
     * the download or when the receiver claims completion, and the poller exits once it stops
     * matching its id.
     */
    private long downloadId = -1;
    /**
     * Snapshot of the running request, read by onDownloadComplete. A size of 0 skips the size
     * check, and an empty checksum skips hashing.
     */
    private int pendingVersionCode;
    private String expectedSha256;
    private long expectedSize;
    /**
     * Created in load() and unregistered and cleared in handleOnDestroy().
     */
    private BroadcastReceiver receiver;

    // Name filters for "gravity-update-<versionCode>.apk" files under app-specific
    // external storage.
    static boolean acceptUpdateFileForDownload(final File dir, final String name) {
        // Matches any name with the prefix, whatever its version number or extension, so every
        // earlier update file qualifies; the directory argument is not consulted.
        return name.startsWith(FILE_PREFIX);
    }

    static boolean acceptUpdateFileForCleanup(final File dir, final String name) {
        return name.startsWith(FILE_PREFIX);
    }

    private static final String FILE_PREFIX = "gravity-update-";

    /**
     * Version 42 maps to gravity-update-42.apk. download() passes this same name to
     * setDestinationInExternalFilesDir, so verify and install find the file DownloadManager wrote.
     */
    private File updateFile(int versionCode) {
        File dir = getContext().getExternalFilesDir(null);
        return new File(dir, FILE_PREFIX + versionCode + ".apk");
    }

    /**
     * reason is added only when non-null. States used are downloading, verifying, ready and
     * failed, with reasons integrity, storage or network.
     */
    private void emitState(String state, String reason, int versionCode) {
        JSObject data = new JSObject();
        data.put("state", state);
        data.put("versionCode", versionCode);
        if (reason != null) {
            data.put("reason", reason);
        }
        notifyListeners("updateState", data);
    }

    @PluginMethod
    public void getCapability(PluginCall call) {
        // Only an exact match with the Play Store package gives "play"; any other installer,
        // including null, gives "sideload".
        String installer = DeviceFacts.getInstallerPackage(getContext());
        String channel = "com.android.vending".equals(installer) ? "play" : "sideload";
        JSObject res = new JSObject();
        res.put("channel", channel);
        res.put("canInstall", canRequestInstalls());
        res.put("metered", isMetered());
        call.resolve(res);
    }

    private boolean canRequestInstalls() {
        // Before API 26 there is no per-app unknown-sources permission, so installs count as
        // allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || getContext().getPackageManager().canRequestPackageInstalls();
    }

    /**
     * A missing service, a null capability set or any exception reports unmetered, so an unknown
     * network is never shown as metered.
     */
    private boolean isMetered() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network active = cm.getActiveNetwork();
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            return caps != null && !caps.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        } catch (Exception e) {
            return false;
        }
    }

    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url");
        String sha = call.getString("sha256", "");
        Integer code = call.getInt("versionCode", 0);
        // Absent size => 0 (unknown size).
        long size = call.getData().optLong("size", 0L);
        // A cleartext URL needs a checksum, so that what it fetches is verified before install.
        if (url == null
                || (!url.startsWith("http://") && !url.startsWith("https://"))
                || (url.startsWith("http://") && sha.isEmpty())
                || code == null || code <= 0) {
            // For example, an http URL with no sha256 is rejected, an https URL with no sha256
            // passes, an ftp URL is rejected, and a versionCode of 0 or below is rejected.
            call.reject("bad args");
            return;
        }

        // A download is already running: keep it for the same version, otherwise cancel it.
        // Checked before the file on disk, which DownloadManager writes while it downloads.
        synchronized (this) {
            if (downloadId != -1) {
                // A repeat request for the same version resolves without restarting, and the
                // checksum and size sent this time are ignored.
                if (pendingVersionCode == code) {
                    call.resolve();
                    return;
                }
                DownloadManager dm = (DownloadManager)
                        getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                dm.remove(downloadId);
                // Resetting the id makes the old poller exit and makes the receiver ignore the
                // cancelled download's completion broadcast.
                downloadId = -1;
            }
        }

        File target = updateFile(code);
        if (target.exists()) {
            // Already on disk — re-verify off the main thread before flipping to ready;
            // an integrity mismatch deletes the file and reports failure.
            new Thread(() -> {
                // The checksum and size from this call are used; the shared fields are left
                // untouched.
                if (verify(target, sha, size)) {
                    emitState("ready", null, code);
                } else {
                    target.delete();
                    emitState("failed", "integrity", code);
                }
            }, "apk-verify-existing").start();
            // Resolves before verification ends; the outcome arrives as a ready or failed event.
            call.resolve();
            return;
        }
        // Fresh download: delete any older update APKs (matched by our name prefix) first.
        File dir = getContext().getExternalFilesDir(null);
        if (dir != null) {
            // Removes files for every version. The target itself is not among them because
            // exists() was false.
            File[] old = dir.listFiles((d, n) -> acceptUpdateFileForDownload(d, n));
            if (old != null) {
                for (File f : old) {
                    f.delete();
                }
            }
        }

        try {
            // The notification title uses versionName when given, otherwise the numeric code.
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url))
                    .setTitle("Gravity " + call.getString("versionName", String.valueOf(code)))
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setMimeType("application/vnd.android.package-archive")
                    .setDestinationInExternalFilesDir(getContext(), null, target.getName());
            DownloadManager dm = (DownloadManager) getContext()
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            synchronized (this) {
                // All four fields are written in one locked block so the receiver's snapshot never
                // mixes two requests.
                downloadId = dm.enqueue(req);
                expectedSha256 = sha;
                expectedSize = size;
                pendingVersionCode = code;
            }
            emitState("downloading", null, code);
            startProgressPoll(downloadId, code);
            call.resolve();
        } catch (Exception e) {
            // If enqueue throws, the shared fields are not assigned for this request.
            b_2.b(e, new StringBuilder("download failed: "), call);
        }
    }

    // Polls DownloadManager about once a second and emits
    // {state:"downloading", versionCode, received, total, progress} while the download
    // is pending, running or paused. Stops once downloadId no longer matches.
    private void startProgressPoll(long id, int versionCode) {
        new Thread(() -> {
            DownloadManager dm = (DownloadManager) getContext()
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            while (true) {
                synchronized (AppUpdatePlugin.this) {
                    // Rechecked under the lock each round; cancellation, completion and cleanup
                    // end the thread without explicit signalling.
                    if (downloadId != id) return; // superseded / done / cleaned up
                }
                try {
                    try (Cursor c = dm.query(
                            new DownloadManager.Query().setFilterById(id))) {
                        // Stop when the download is no longer known.
                        if (c == null || !c.moveToFirst()) return;
                        int status = c.getInt(c.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_STATUS));
                        // Only these non-terminal statuses produce events; the completion receiver
                        // reports success or failure.
                        if (status == DownloadManager.STATUS_RUNNING
                                || status == DownloadManager.STATUS_PENDING
                                || status == DownloadManager.STATUS_PAUSED) {
                            long received = c.getLong(c.getColumnIndexOrThrow(
                                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            long total = c.getLong(c.getColumnIndexOrThrow(
                                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            JSObject data = new JSObject();
                            data.put("state", "downloading");
                            data.put("versionCode", versionCode);
                            data.put("received", received);
                            data.put("total", total);
                            // Progress is sent only when the total is known, which avoids dividing
                            // by zero. For example, 3,145,728 of 12,582,912 bytes gives 0.25.
                            if (total > 0) {
                                data.put("progress", (double) received / total);
                            }
                            notifyListeners("updateState", data);
                            // fall through to sleep
                        } else {
                            return; // terminal — the completion receiver handles it
                        }
                    }
                } catch (Exception e) {
                    // Any query failure ends polling silently, with no event.
                    return;
                }
                try {
                    // Gives about one progress event per second; an interrupt stops the thread.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "apk-progress").start();
    }

    @PluginMethod
    public void install(PluginCall call) {
        Integer code = call.getInt("versionCode", 0);
        if (code == null || code <= 0) {
            call.reject("bad args");
            return;
        }
        // Requires only that the version's file exists at the path updateFile builds.
        File file = updateFile(code);
        if (!file.exists()) {
            call.reject("not downloaded");
            return;
        }

        try {
            // The authority is the package name plus ".fileprovider" and must match a FileProvider
            // declared with that authority. A file outside its configured paths throws and falls
            // into the generic catch.
            Uri apkUri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", file);

            // NEW_TASK lets the activity start from a plain Context, and the read grant lets the
            // installer open the content URI.
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apkUri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(intent);
            // Resolving means the installer screen was launched, not that the app was installed.
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("no installer");
        } catch (Exception e) {
            b_2.b(e, new StringBuilder("install failed: "), call);
        }
    }

    @PluginMethod
    public void requestInstallPermission(PluginCall call) {
        // On API 26+ with permission already granted, or before API 26, the call resolves at once
        // without opening settings.
        if (canRequestInstalls()) {
            JSObject res = new JSObject();
            res.put("granted", true);
            call.resolve(res);
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName()));
        // The result arrives in installPermResult, keyed by that method name.
        startActivityForResult(call, intent, "installPermResult");
    }

    @ActivityCallback
    private void installPermResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        JSObject res = new JSObject();
        // The activity result code is ignored; the permission is queried again, so backing out of
        // settings gives false.
        res.put("granted", canRequestInstalls());
        call.resolve(res);
    }

    @PluginMethod
    public void cleanup(PluginCall call) {
        try {
            File dir = getContext().getExternalFilesDir(null);
            if (dir != null) {
                // Deletes every prefixed file, including one still downloading or already
                // verified. Errors are swallowed and the call always resolves.
                File[] stale = dir.listFiles((d, n) -> acceptUpdateFileForCleanup(d, n));
                if (stale != null) {
                    for (File f : stale) {
                        f.delete();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        call.resolve();
    }

    // Unregister the download-complete receiver on destroy.
    @Override
    public void handleOnDestroy() {
        if (receiver != null) {
            try {
                getContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // Not registered — nothing to unregister.
            }
            receiver = null;
        }
    }

    @Override
    public void load() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Resetting downloadId inside the lock lets only one handler claim a given
                // completion, and it also stops the poller.
                long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                synchronized (AppUpdatePlugin.this) {
                    if (completedId != downloadId) {
                        return;
                    }
                    downloadId = -1;
                }

                dispatchDownloadComplete(AppUpdatePlugin.this, context, completedId);
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // API 33+ registers through a separate helper; older versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            x_2.f(getContext(), receiver, filter);
        } else {
            getContext().registerReceiver(receiver, filter);
        }
    }

    // Hands a finished download to onDownloadComplete.
    static void dispatchDownloadComplete(AppUpdatePlugin plugin,
            Context context, long completedId) {
        plugin.onDownloadComplete(context, completedId);
    }

    // Snapshots the cross-thread state under the lock, maps a failed download to a
    // reason, and otherwise verifies the file off the main thread.
    private void onDownloadComplete(Context context, long completedId) {
        String sha;
        long size;
        int versionCode;
        synchronized (this) {
            // Copied under the lock because download() may overwrite these fields from another
            // thread while this runs.
            sha = expectedSha256;
            size = expectedSize;
            versionCode = pendingVersionCode;
        }
        String failReason = null;
        DownloadManager dm = (DownloadManager)
                context.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor c = dm.query(new DownloadManager.Query().setFilterById(completedId))) {
            if (c == null || !c.moveToFirst()) {
                // A missing row, meaning the download was removed or is unknown, is reported as a
                // network failure.
                failReason = "network";
            } else {
                int status = c.getInt(c.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_STATUS));
                if (status != DownloadManager.STATUS_SUCCESSFUL) {
                    int reason = c.getInt(c.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_REASON));
                    // Only insufficient space maps to "storage"; every other failure reason maps
                    // to "network".
                    failReason = (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE)
                            ? "storage" : "network";
                }
            }
        } catch (Exception e) {
            failReason = "network";
        }

        File file = updateFile(versionCode);
        if (failReason != null) {
            // Deleting the partial file keeps a later download() from treating it as already on
            // disk.
            file.delete();
            emitState("failed", failReason, versionCode);
            return;
        }

        // Verify integrity off the main thread, then flip to ready.
        emitState("verifying", null, versionCode);
        new Thread(() -> {
            if (verify(file, sha, size)) {
                emitState("ready", null, versionCode);
            } else {
                file.delete();
                emitState("failed", "integrity", versionCode);
            }
        }, "apk-verify").start();
    }

    // Checks the size when known (> 0) and, when a checksum is given, stream-hashes the
    // file (64 KB buffer) and compares its SHA-256 case-insensitively.
    private boolean verify(File file, String expectedSha256, long expectedSize) {
        // A missing, non-regular or empty file always fails, even when no checksum or size was
        // given.
        if (!file.isFile() || file.length() == 0) {
            return false;
        }
        // For example, an expected 12,582,912 bytes against a 12,582,900-byte file fails before
        // any hashing.
        if (expectedSize > 0 && file.length() != expectedSize) {
            return false;
        }
        if (expectedSha256 == null || expectedSha256.isEmpty()) {
            return true; // no checksum supplied — cannot verify beyond existence
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                // Each byte becomes two lowercase hex digits, 64 characters in all;
                // equalsIgnoreCase also accepts an uppercase expected value.
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equalsIgnoreCase(expectedSha256);
        } catch (Exception e) {
            // Read or algorithm errors count as a mismatch, which callers turn into deletion plus
            // "integrity".
            return false;
        }
    }
}

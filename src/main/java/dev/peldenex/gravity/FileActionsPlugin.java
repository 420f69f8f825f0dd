/*
 * Gives the web layer a set of link and file actions: opening http(s) links, downloading through
 * DownloadManager and then opening the result, sharing text or a base64 image through the system
 * chooser, and a resumable streamed save into a Downloads/Gravity folder. downloadAndOpen records
 * each enqueued download id with its requested MIME type in pendingMime. The receiver registered
 * in load consumes that entry on completion, emits a downloadFinished event and launches a viewer.
 * Streamed saves run streamOpen, then any number of streamWrite or streamTruncate calls, then
 * streamClose, all keyed by the id that streamOpen returns into the shared streams map.
 */
package dev.peldenex.gravity;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

@CapacitorPlugin(name = "FileActions")
public class FileActionsPlugin extends Plugin {

    /**
     * Maps download ids enqueued by downloadAndOpen to the MIME string the caller passed, which
     * may be empty. Both downloadAndOpen and the receiver touch this map, so every access
     * synchronizes on it.
     */
    private final Map<Long, String> pendingMime = new HashMap<>();
    private BroadcastReceiver receiver;

    @Override
    public void load() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The completion broadcast covers every DownloadManager download, so ids not in
                // pendingMime are ignored, including the -1 default when the extra is absent.
                // Removing the entry means each download is handled once.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                String mime;
                synchronized (pendingMime) {
                    if (!pendingMime.containsKey(id)) return;
                    mime = pendingMime.remove(id);
                }
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // This is null when the download failed or its file is gone. In that case the
                // event is still sent with ok false, but no viewer is launched.
                Uri uri = dm.getUriForDownloadedFile(id);
                JSObject detail = new JSObject();
                detail.put("downloadId", id);
                detail.put("ok", uri != null);
                notifyListeners("downloadFinished", detail);
                if (uri == null) return;

                Intent open = new Intent(Intent.ACTION_VIEW);
                // An empty or absent caller MIME falls back to the type that DownloadManager
                // recorded for the file.
                open.setDataAndType(uri, mime != null && !mime.isEmpty()
                        ? mime
                        : dm.getMimeTypeForDownloadedFile(id));
                // NEW_TASK is needed because the context here is not an activity. The read grant
                // lets the chosen viewer read the content URI.
                open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(open);
                } catch (ActivityNotFoundException e) {
                    // This is a second attempt through the system chooser. If that also finds no
                    // activity, the downloaded file is simply left in place.
                    Intent chooser = Intent.createChooser(open, null);
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(chooser);
                    } catch (ActivityNotFoundException e2) {
                        // No activity can open this file; nothing to do.
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From Android 13 a runtime receiver must declare an export flag. EXPORTED lets the
        // broadcast sent by the system DownloadManager reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void handleOnDestroy() {
        if (receiver != null) {
            try {
                getContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // Was not registered.
            }
            receiver = null;
        }
        // Streams still open are closed as streamClose without ok would close them.
        synchronized (streams) {
            // Handles are closed channel first, then descriptor or file, the same order
            // streamClose uses. An IOException skips the remaining closes of that handle only; the
            // loop then moves on to the next handle.
            for (StreamHandle h : streams.values()) {
                try {
                    h.channel.close();
                    if (h.descriptor != null) h.descriptor.close();
                    if (h.randomAccessFile != null) h.randomAccessFile.close();
                } catch (IOException ignored) {
                }
            }
            streams.clear();
        }
    }

    @PluginMethod
    public void openUrl(PluginCall call) {
        String url = call.getString("url");
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            call.reject("bad url");
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(i);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("no browser");
        }
    }

    @PluginMethod
    public void downloadAndOpen(PluginCall call) {
        String url = call.getString("url");
        String name = call.getString("name", "file");
        String mime = call.getString("mime", "");
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            call.reject("bad url");
            return;
        }
        try {
            // The raw name becomes the notification title, but only the sanitized name is used in
            // the path Downloads/Gravity/<name>. For example, "a/b:c.pdf" is saved as "a_b_c.pdf".
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url))
                    .setTitle(name)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Gravity/" + sanitize(name));
            if (mime != null && !mime.isEmpty()) req.setMimeType(mime);
            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            // The returned id matches downloadId in the later downloadFinished event, so the web
            // side can pair the two.
            long id = dm.enqueue(req);
            synchronized (pendingMime) {
                // mime is stored as "" when the caller gave none, which the receiver treats as
                // absent.
                pendingMime.put(id, mime);
            }
            JSObject ret = new JSObject();
            ret.put("downloadId", id);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("download failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void shareText(PluginCall call) {
        String text = call.getString("text");
        // Empty text is rejected like missing text. The title is optional and only adds a subject
        // extra.
        if (text == null || text.isEmpty()) {
            call.reject("no text");
            return;
        }
        String title = call.getString("title");
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, text);
            if (title != null && !title.isEmpty()) {
                send.putExtra(Intent.EXTRA_SUBJECT, title);
            }
            Intent chooser = Intent.createChooser(send, null);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            call.reject("share failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void shareImage(PluginCall call) {
        String base64 = call.getString("data");
        String name = call.getString("name", "image.png");
        String mime = call.getString("mime", "image/png");
        if (base64 == null || base64.isEmpty()) {
            call.reject("no data");
            return;
        }
        try {
            // DEFAULT decoding tolerates line breaks. Malformed input throws
            // IllegalArgumentException, which ends in the reject below.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            File dir = new File(getContext().getCacheDir(), "shared");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // Files go under cache/shared with the sanitized name, so sharing again with the same
            // name overwrites the earlier file.
            File file = new File(dir, sanitize(name));
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            // The authority must match a FileProvider declared as "<package>.fileprovider" whose
            // paths cover cache/shared. Otherwise getUriForFile throws and the call is rejected.
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(mime);
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, null);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            call.reject("share failed: " + e.getMessage());
        }
    }

    // ---- incremental save-to-Downloads streaming (resumable large-file save) ----
    // An open session streams to a MediaStore download (Android 10+) or an app file,
    // pending/partial until closed ok. On resume, the open reports the bytes already
    // present (the byte cursor) and a token to reuse the same file.

    public static final class StreamHandle {
        /**
         * Only one backend is filled: uri and descriptor on Android 10 and later, file and
         * randomAccessFile below that. channel is set in both cases and is what writes, truncates
         * and size checks use.
         */
        public Uri uri;
        public ParcelFileDescriptor descriptor;
        public RandomAccessFile randomAccessFile;
        public File file;
        public FileChannel channel;
    }

    /**
     * Holds open sessions keyed by "st-N" ids. streamOpen adds entries, and streamClose or
     * handleOnDestroy removes them.
     */
    private final Map<String, StreamHandle> streams = new HashMap<>();
    /**
     * The counter starts at 0, so the first id is "st-1". A new plugin instance numbers its
     * streams from "st-1" again.
     */
    private int streamSeq = 0;

    @PluginMethod
    public void streamOpen(PluginCall call) {
        // The name is sanitized before it becomes a MediaStore display name or a file name.
        String name = sanitize(call.getString("name", "file"));
        String mime = call.getString("mime", "application/octet-stream");
        String resume = call.getString("resumeToken");
        StreamHandle h = new StreamHandle();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = getContext().getContentResolver();
                // A content: token reopens the same MediaStore row instead of inserting a new one.
                // It must name a Downloads row in Downloads/Gravity, like those inserted below.
                if (resume != null && resume.startsWith("content:")) {
                    h.uri = Uri.parse(resume);
                    if (!isGravityDownload(resolver, h.uri)) {
                        call.reject("bad resumeToken");
                        return;
                    }
                } else {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                            Environment.DIRECTORY_DOWNLOADS + "/Gravity");
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    // IS_PENDING 1 keeps the row hidden from other apps until streamClose with ok
                    // clears it.
                    h.uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                }
                if (h.uri == null) {
                    call.reject("mediastore insert failed");
                    return;
                }
                // "rw" opens without truncating, so bytes from an earlier session stay and the
                // channel size gives the resume offset.
                h.descriptor = resolver.openFileDescriptor(h.uri, "rw");
                h.channel = new FileOutputStream(h.descriptor.getFileDescriptor()).getChannel();
            } else {
                File dir = new File(
                        getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Gravity");
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                // A "file:" token carries an absolute path after its 5-character prefix, which
                // substring(5) strips. Any other token, or none, uses the sanitized name in the
                // Gravity folder.
                h.file = (resume != null && resume.startsWith("file:"))
                        ? new File(resume.substring(5))
                        : new File(dir, name);
                // isInside compares canonical paths, so a token whose path resolves outside the
                // Gravity folder is rejected before any file is opened.
                if (!isInside(dir, h.file)) {
                    call.reject("bad resumeToken");
                    return;
                }
                // RandomAccessFile in "rw" mode creates a missing file and keeps the content of an
                // existing one.
                h.randomAccessFile = new RandomAccessFile(h.file, "rw");
                h.channel = h.randomAccessFile.getChannel();
            }
            // The position is set to the end so writes append. The reported offset tells the
            // caller where to resume; for example, 4096 bytes already present means sending from
            // byte 4096.
            long existing = h.channel.size();
            h.channel.position(existing);
            String id = "st-" + (++streamSeq);
            synchronized (streams) {
                streams.put(id, h);
            }
            JSObject ret = new JSObject();
            ret.put("streamId", id);
            ret.put("offset", existing);
            // The token is the content URI on Android 10 and later, or "file:" plus the absolute
            // path otherwise. Passing it back to streamOpen reopens the same target.
            ret.put("resumeToken", h.uri != null ? h.uri.toString()
                    : (h.file != null ? "file:" + h.file.getAbsolutePath() : null));
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("streamOpen failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void streamWrite(PluginCall call) {
        String id = call.getString("streamId");
        StreamHandle h;
        synchronized (streams) {
            h = streams.get(id);
        }
        if (h == null) {
            call.reject("no such stream");
            return;
        }
        String b64 = call.getString("b64");
        if (b64 == null) {
            call.reject("no data");
            return;
        }
        try {
            // Chunks are decoded with NO_WRAP. A single channel write may take only part of the
            // buffer, so the loop runs until it is drained.
            ByteBuffer buf = ByteBuffer.wrap(Base64.decode(b64, Base64.NO_WRAP));
            while (buf.hasRemaining()) h.channel.write(buf);
            call.resolve();
        } catch (Exception e) {
            call.reject("write failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void streamTruncate(PluginCall call) {
        String id = call.getString("streamId");
        StreamHandle h;
        synchronized (streams) {
            h = streams.get(id);
        }
        if (h == null) {
            call.reject("no such stream");
            return;
        }
        try {
            // A missing offset defaults to 0, which empties the file. truncate only shrinks: an
            // offset past the end leaves the size unchanged, but the position still moves there,
            // so the next write extends the file from that point.
            long offset = call.getData().optLong("offset", 0);
            h.channel.truncate(offset);
            h.channel.position(offset);
            call.resolve();
        } catch (Exception e) {
            call.reject("truncate failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void streamClose(PluginCall call) {
        String id = call.getString("streamId");
        StreamHandle h;
        synchronized (streams) {
            h = streams.remove(id);
        }
        // An unknown or already closed id resolves rather than rejects, so repeated closes
        // succeed.
        if (h == null) {
            call.resolve();
            return;
        }
        // ok defaults to false. A MediaStore row closed without it stays pending, and the partial
        // content remains for a later resume.
        boolean ok = Boolean.TRUE.equals(call.getBoolean("ok", false));
        try {
            try {
                // Channel close errors are ignored so the descriptor or file below still gets
                // closed.
                h.channel.close();
            } catch (Exception ignored) {
            }
            if (h.descriptor != null) h.descriptor.close();
            if (h.randomAccessFile != null) h.randomAccessFile.close();
            // Only a successful session on Android 10 and later publishes, by clearing IS_PENDING.
            // The file backend has no pending state.
            if (h.uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ok) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContext().getContentResolver().update(h.uri, values, null, null);
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("close failed: " + e.getMessage());
        }
    }

    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // A separator is appended so a sibling folder sharing the prefix does not match. For
        // example, base /x/Gravity accepts /x/Gravity/a but not /x/Gravity2/a, and the base itself
        // is not accepted. getCanonicalPath may throw, which streamOpen reports as a failure.
        return filePath.startsWith(basePath.endsWith(File.separator)
                ? basePath : basePath + File.separator);
    }

    private static boolean isGravityDownload(ContentResolver resolver, Uri uri) {
        // The URI must be a child of the external Downloads collection URI before its row is
        // queried.
        if (!uri.toString().startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/")) return false;
        try (Cursor c = resolver.query(uri, new String[] {MediaStore.MediaColumns.RELATIVE_PATH},
                null, null, null)) {
            if (c == null || !c.moveToFirst()) return false;
            // MediaStore may store the folder with a trailing separator, e.g. "Download/Gravity/".
            String path = c.getString(0);
            // After normalizing the trailing slash the comparison is exact, so rows in subfolders
            // of Gravity are rejected.
            return path != null && (path.endsWith("/") ? path : path + "/")
                    .equals(Environment.DIRECTORY_DOWNLOADS + "/Gravity/");
        }
    }

    private static String sanitize(String name) {
        if (name == null) return "file";
        // Each of / \ : * ? " < > | becomes an underscore, then the name is trimmed. For example,
        // " a?b.txt " becomes "a_b.txt", and null or whitespace-only input becomes "file".
        name = name.replaceAll("[/\\\\:*?\"<>|]", "_").trim();
        return name.isEmpty() ? "file" : name;
    }
}

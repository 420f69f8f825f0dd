/*
 * Exposes the device media store (images and videos) to the web layer. Access state depends on SDK
 * level: 34+ reports granted or limited from the full and partial aliases, 33 uses the media alias
 * and older versions use the legacy storage permission. An "asked" preference written by
 * requestAccess turns a non-granted state from prompt into denied. listMedia pages metadata newest
 * first, and readChunk and getThumbnail take the _ID values it returns and append them to the
 * external Files URI. Each of these three starts a new thread and resolves or rejects the call
 * from it.
 */
package dev.peldenex.gravity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Size;

import cn.jiguang.commons.a.q0_2;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.channels.FileChannel;

/**
 * 系统媒体库读取:权限查询/申请、分页列出媒体元数据、取缩略图、分块读取字节。
 */
@CapacitorPlugin(
    name = "MediaLibrary",
    permissions = {
        // 34+:media + mediaPartial("仅限选定");33:media;更早:mediaLegacy。
        @Permission(alias = MediaLibraryPlugin.ALIAS_MEDIA, strings = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
        }),
        @Permission(alias = MediaLibraryPlugin.ALIAS_PARTIAL, strings = {
            "android.permission.READ_MEDIA_VISUAL_USER_SELECTED",
        }),
        @Permission(alias = MediaLibraryPlugin.ALIAS_LEGACY, strings = Manifest.permission.READ_EXTERNAL_STORAGE),
    }
)
public class MediaLibraryPlugin extends Plugin {

    // These alias strings must match the @Permission aliases above, because the request and state
    // lookups go by alias name.
    static final String ALIAS_MEDIA = "media";
    static final String ALIAS_PARTIAL = "mediaPartial";
    static final String ALIAS_LEGACY = "mediaLegacy";

    // The preferences file holds only the asked flag.
    private static final String PREFS = "media_library";
    private static final String KEY_ASKED = "asked";

    @PluginMethod
    public void checkAccess(PluginCall call) {
        JSObject out = new JSObject();
        // Reads the current state without showing any prompt.
        out.put("state", accessState());
        call.resolve(out);
    }

    /**
     * 记下已询问过,再按系统版本申请对应的权限别名。
     */
    @PluginMethod
    public void requestAccess(PluginCall call) {
        // Written before the request and never cleared in this class. Even if the user dismisses
        // the dialog, later checks report denied instead of prompt.
        markAsked();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            requestPermissionForAliases(new String[] { ALIAS_MEDIA, ALIAS_PARTIAL }, call, "accessResult");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissionForAliases(new String[] { ALIAS_MEDIA }, call, "accessResult");
        } else {
            requestPermissionForAliases(new String[] { ALIAS_LEGACY }, call, "accessResult");
        }
    }

    @PermissionCallback
    private void accessResult(PluginCall call) {
        JSObject out = new JSObject();
        out.put("state", accessState());
        call.resolve(out);
    }

    private void markAsked() {
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ASKED, true).apply();
    }

    /**
     * 分页读取媒体元数据(图 + 视频,按添加时间倒序)。返回 `{ items, hasMore }`,
     * 每项含 `id / kind(image|video) / name / mime / size / width / height / durationMs
     * / dateTakenMs`。
     */
    @PluginMethod
    public void listMedia(PluginCall call) {
        final int offset = call.getData().optInt("offset", 0);
        // limit is clamped to 1..200: 0 becomes 1, 500 becomes 200 and a missing value becomes 60.
        // offset is used as given.
        final int limit = Math.min(200, Math.max(1, call.getData().optInt("limit", 60)));
        new Thread(() -> {
            try {
                JSArray items = new JSArray();
                int n = queryPage(offset, limit, items);
                JSObject out = new JSObject();
                out.put("items", items);
                // A full page means more may follow. If the total is an exact multiple of limit,
                // the last full page says true and the next call returns an empty list with false.
                out.put("hasMore", n == limit);
                call.resolve(out);
            } catch (Exception e) {
                call.reject("list failed: " + e.getMessage());
            }
        }, "media-list").start();
    }

    /**
     * 读一段媒体字节,返回 base64。参数 { id, offset, len },返回 { data, total }。
     */
    @PluginMethod
    public void readChunk(PluginCall call) {
        final long id = call.getData().optLong("id", -1);
        final long offset = call.getData().optLong("offset", -1);
        final int len = call.getData().optInt("len", 0);
        // id and offset default to -1 and len to 0, so any missing argument is rejected here
        // before a thread starts.
        if (id < 0 || offset < 0 || len <= 0) {
            call.reject("bad args");
            return;
        }
        new Thread(() -> {
            try {
                Uri uri = ContentUris.withAppendedId(
                    MediaStore.Files.getContentUri("external"), id);
                try (ParcelFileDescriptor pfd = getContext().getContentResolver()
                        .openFileDescriptor(uri, "r");
                     FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
                    // total:文件大小,未知时为负,此时按 len 读取。
                    long total = pfd.getStatSize();
                    // With total 1000, offset 900 and len 256, remaining is 100, so 100 bytes are
                    // read. An offset of 1200 gives 0 bytes and empty data. When total is unknown,
                    // up to len bytes are tried.
                    long remaining = total >= 0 ? Math.max(0, total - offset) : len;
                    // The cast cannot overflow because len is already an int.
                    int toRead = (int) Math.min(len, remaining);
                    byte[] buf = new byte[toRead];
                    FileChannel ch = in.getChannel();
                    // The stream shares its file position with this channel, so the reads below
                    // start at offset.
                    ch.position(offset);
                    int read = 0;
                    // read may return fewer bytes than asked, so the loop continues until toRead
                    // is reached or end of file. Only the bytes actually read are encoded.
                    while (read < toRead) {
                        int n = in.read(buf, read, toRead - read);
                        if (n < 0) break;
                        read += n;
                    }
                    JSObject out = new JSObject();
                    out.put("data", Base64.encodeToString(buf, 0, read, Base64.NO_WRAP));
                    // total is returned unchanged, so it is negative when the size is unknown.
                    out.put("total", total);
                    call.resolve(out);
                }
            } catch (Exception e) {
                call.reject("read failed: " + e.getMessage());
            }
        }, "media-read").start();
    }

    /**
     * 取一张媒体的缩略图,返回 JPEG 的 base64。参数 { id, kind, size },size 限定在 64~2048。
     *   - Android 10+:由平台按指定尺寸生成;
     *   - 更早版本:按种类取 MINI_KIND 缩略图。
     * 返回 { data }。
     */
    @PluginMethod
    public void getThumbnail(PluginCall call) {
        final long id = call.getData().optLong("id", -1);
        final String kind = call.getString("kind", "image");
        // size is clamped to 64..MAX_THUMB: 10 becomes 64, 5000 becomes 2048 and the default is
        // 256.
        final int size = Math.min(MAX_THUMB, Math.max(64, call.getData().optInt("size", 256)));
        if (id < 0) {
            call.reject("bad args");
            return;
        }
        new Thread(() -> {
            try {
                Bitmap bmp;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = ContentUris.withAppendedId(
                        MediaStore.Files.getContentUri("external"), id);
                    // On Q+ a square size-by-size bound is requested and kind is ignored. Only
                    // older versions use kind to choose between the video and image thumbnail
                    // tables.
                    bmp = q0_2.b(
                        getContext().getContentResolver(), uri, new Size(size, size));
                } else if ("video".equals(kind)) {
                    bmp = MediaStore.Video.Thumbnails.getThumbnail(
                        getContext().getContentResolver(), id,
                        MediaStore.Video.Thumbnails.MINI_KIND, null);
                } else {
                    bmp = MediaStore.Images.Thumbnails.getThumbnail(
                        getContext().getContentResolver(), id,
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
                }
                if (bmp == null) {
                    call.reject("no thumbnail");
                    return;
                }
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // JPEG at quality 80. The bitmap is recycled once its bytes are in the stream.
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, os);
                bmp.recycle();
                JSObject out = new JSObject();
                out.put("data", Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP));
                call.resolve(out);
            } catch (Exception e) {
                call.reject("thumbnail failed: " + e.getMessage());
            }
        }, "media-thumb").start();
    }

    private static final int MAX_THUMB = 2048;

    /**
     * 按 offset / limit 读一页媒体(图 + 视频),追加进 `out`,返回读到的条数。
     * Android 11+ 用 Bundle 查询参数分页;更早版本在排序子句中拼 LIMIT / OFFSET。
     */
    private int queryPage(int offset, int limit, JSArray out) {
        ContentResolver cr = getContext().getContentResolver();
        Uri uri = MediaStore.Files.getContentUri("external");
        // Built only from constants, so no selection arguments are needed. Every other media type
        // is filtered out.
        String sel = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN ("
            + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ","
            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";
        // The cursor is read by index 0..8 below, so this order must match those reads.
        String[] proj = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.WIDTH,
            MediaStore.Files.FileColumns.HEIGHT,
            MediaStore.Files.FileColumns.DURATION,
            MediaStore.Files.FileColumns.DATE_ADDED,
        };
        int appended = 0;
        Cursor c = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Bundle args = new Bundle();
                args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, sel);
                args.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS,
                    new String[] { MediaStore.Files.FileColumns.DATE_ADDED });
                args.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION,
                    ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                args.putInt(ContentResolver.QUERY_ARG_LIMIT, limit);
                args.putInt(ContentResolver.QUERY_ARG_OFFSET, offset);
                c = cn.jiguang.av.a0_2.e(cr, uri, proj, args);
            } else {
                // Before R, LIMIT and OFFSET are appended to the sort-order string. Both are ints,
                // so only digits (and possibly a minus sign) enter the SQL.
                c = cr.query(uri, proj, sel, null, MediaStore.Files.FileColumns.DATE_ADDED
                        + " DESC LIMIT " + limit + " OFFSET " + offset);
            }
            // A null cursor yields 0 rows, and since limit is at least 1, listMedia then reports
            // hasMore false.
            if (c == null) return 0;
            while (c.moveToNext()) {
                JSObject it = new JSObject();
                long id = c.getLong(0);
                int type = c.getInt(1);
                boolean isVideo = type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                it.put("id", id);
                it.put("kind", isVideo ? "video" : "image");
                it.put("name", c.getString(2));
                // A null MIME type falls back to application/octet-stream.
                it.put("mime", c.getString(3) != null ? c.getString(3) : "application/octet-stream");
                it.put("size", c.getLong(4));
                it.put("width", c.getInt(5));
                it.put("height", c.getInt(6));
                it.put("durationMs", c.getLong(7));
                // The value comes from DATE_ADDED, which is in seconds, scaled to milliseconds;
                // for example 1234 becomes 1234000.
                it.put("dateTakenMs", c.getLong(8) * 1000L);
                out.put(it);
                appended++;
            }
        } finally {
            // Runs even when a column read throws, so the cursor is closed on every path.
            if (c != null) c.close();
        }
        return appended;
    }

    private String accessState() {
        // On 34+ a full grant wins over a partial one, and the prompt-or-denied choice looks only
        // at the media alias.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            PermissionState media = getPermissionState(ALIAS_MEDIA);
            if (media == PermissionState.GRANTED) return "granted";
            PermissionState partial = getPermissionState(ALIAS_PARTIAL);
            if (partial == PermissionState.GRANTED) return "limited";
            return promptOrDenied(ALIAS_MEDIA);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (getPermissionState(ALIAS_MEDIA) == PermissionState.GRANTED) return "granted";
            return promptOrDenied(ALIAS_MEDIA);
        } else {
            if (getPermissionState(ALIAS_LEGACY) == PermissionState.GRANTED) return "granted";
            return promptOrDenied(ALIAS_LEGACY);
        }
    }

    /** 未询问 → prompt;已询问(即用户拒绝过)→ denied。 */
    private String promptOrDenied(String alias) {
        // A single flag covers every alias, so one request on any SDK level makes all later
        // non-granted checks report denied.
        boolean asked = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_ASKED, false);
        return asked ? "denied" : "prompt";
    }
}

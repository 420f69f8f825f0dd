/*
 * Tests call install to register the provider and add to seed rows, and the app's queries, inserts
 * and reads then reach the table and files through ContentResolver. A row id joins the two halves:
 * file(id) names the bytes for that row. add, insert, openFile and the thumbnail shadow all find
 * content by the id at the end of the URI.
 */
package dev.peldenex.gravity;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Size;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Plays the system's media provider (authority "media") for tests: one files table in SQLite,
 * each row's bytes in a file of its own; queries take the query-argument Bundle the app sends.
 */
public class MediaStoreHost extends ContentProvider {

    /**
     * Robolectric's ImageDecoder can't read the file descriptor that ContentResolver.loadThumbnail
     * hands it: this makes the thumbnail from the stored bytes, as the media provider does.
     */
    @Implements(ContentResolver.class)
    public static class ThumbnailResolver extends ShadowContentResolver {
        /**
         * Applies only from API 29, where loadThumbnail exists.
         */
        @Implementation(minSdk = 29)
        protected Bitmap loadThumbnail(Uri uri, Size size, CancellationSignal signal) throws IOException {
            // Finds the MediaStoreHost registered for the URI's authority and reads the whole file
            // of the URI's id.
            byte[] bytes = Files.readAllBytes(((MediaStoreHost) getProvider(uri)).file(ContentUris.parseId(uri)).toPath());
            // Decodes from an in-memory buffer and scales the result to the width and height asked
            // for.
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(bytes)),
                    (decoder, info, source) -> decoder.setTargetSize(size.getWidth(), size.getHeight()));
        }
    }

    /**
     * In-memory database, since create(null) opens one with no backing file.
     */
    private SQLiteDatabase db;
    /**
     * Cache subdirectory holding one file per row, named by the row id.
     */
    private File dir;

    public static MediaStoreHost install() {
        // Registers under authority "media" and returns the instance so tests can seed it.
        return Robolectric.setupContentProvider(MediaStoreHost.class, "media");
    }

    @Override
    public boolean onCreate() {
        dir = new File(getContext().getCacheDir(), "media-host");
        // Creates the directory up front so add and insert can write files into it.
        dir.mkdirs();
        db = SQLiteDatabase.create(null);
        // is_pending defaults to 0 for rows that don't set it, which covers every row made by add.
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INTEGER, _display_name TEXT, mime_type TEXT,"
                + " _size INTEGER, width INTEGER, height INTEGER, duration INTEGER, date_added INTEGER,"
                + " relative_path TEXT, is_pending INTEGER DEFAULT 0)");
        return true;
    }

    /** Adds a media item with its bytes, as the system does for a photo or video taken. */
    public long add(int mediaType, String name, String mime, long dateAdded, byte[] bytes) throws IOException {
        ContentValues v = new ContentValues();
        v.put("media_type", mediaType);
        v.put("_display_name", name);
        v.put("mime_type", mime);
        // _size records the byte count of the content written to the row's file.
        v.put("_size", bytes.length);
        v.put("date_added", dateAdded);
        // The row is inserted first because its new id names the file.
        long id = db.insert("files", null, v);
        try (FileOutputStream out = new FileOutputStream(file(id))) {
            out.write(bytes);
        }
        return id;
    }

    public ContentValues row(Uri uri) {
        // Returns the row named by the URI's id as ContentValues, or null when no row has that id.
        try (Cursor c = db.query("files", null, "_id=?", id(uri), null, null, null)) {
            if (!c.moveToFirst()) return null;
            ContentValues v = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(c, v);
            return v;
        }
    }

    private static String[] id(Uri uri) {
        // Single selection argument holding the id at the end of the URI.
        return new String[] {String.valueOf(ContentUris.parseId(uri))};
    }

    public File file(long id) {
        return new File(dir, String.valueOf(id));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        // A query with no Bundle falls back to the single-row lookup below.
        if (args == null) return query(uri, projection, null, null, null);
        String[] sort = args.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS);
        // Only the first sort column is used, with " DESC" added only for a descending direction,
        // e.g. {"date_added"} descending gives "date_added DESC".
        String order = sort == null ? null : sort[0]
                + (args.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION) == ContentResolver.QUERY_SORT_DIRECTION_DESCENDING ? " DESC" : "");
        // Uses SQLite's "offset,limit" form, built only when a limit key is present, with a
        // missing offset read as 0: offset 1 and limit 2 give "1,2", and an offset alone sets no
        // limit.
        String limit = args.containsKey(ContentResolver.QUERY_ARG_LIMIT)
                ? args.getInt(ContentResolver.QUERY_ARG_OFFSET) + "," + args.getInt(ContentResolver.QUERY_ARG_LIMIT) : null;
        // Only the SQL selection string is read from the Bundle; no selection arguments are bound.
        return db.query("files", projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION), null, null, null, order, limit);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A query with no selection reads the one row its URI names.
        if (selection == null) return db.query("files", projection, "_id=?", id(uri), null, null, null);
        // With a selection, runs a plain filtered query on the files table.
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Each inserted row also gets an empty file, so the caller can open the returned URI for
        // writing.
        long id = db.insert("files", null, values);
        try {
            file(id).createNewFile();
        } catch (IOException e) {
            // Wraps the IO failure because insert cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates only the row named by the URI; the selection and its arguments are not used.
        return db.update("files", values, "_id=?", id(uri));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opens the row's file in the given mode string, e.g. "r" or "rw".
        return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = row(uri);
        // The MIME type comes from the row, or is null when the id has no row.
        return row == null ? null : row.getAsString("mime_type");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Reports zero rows deleted and leaves the table and files as they are.
        return 0;
    }
}

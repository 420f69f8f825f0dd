/*
 * Exercises the MediaLibrary plugin against MediaStoreHost, a fake media provider installed before
 * the activity starts. ThumbnailResolver shadows ContentResolver so thumbnails decode from the
 * stored bytes. Tests cover the permission states the plugin reports, paged listing of images and
 * videos, byte-range reads and JPEG thumbnails. Every call goes through host.call and reads the
 * data or error object of the reply.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore.Files.FileColumns;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(shadows = MediaStoreHost.ThumbnailResolver.class)
public class MediaLibraryTest extends HostTestBase {
    /**
     * Fake provider that each test seeds through add.
     */
    private MediaStoreHost media;

    @Before
    public void setUp() throws Exception {
        media = MediaStoreHost.install();
        host.start(MainActivity.class, null);
    }

    private String state(String method) throws Exception {
        // Returns the "state" string from the data of the named method's reply.
        return host.call("MediaLibrary", method, new JSONObject()).getJSONObject("data").getString("state");
    }

    @Test
    public void accessIsPromptThenDeniedOnceAskedThenLimitedOrGranted() throws Exception {
        assertEquals("prompt", state("checkAccess"));
        // Refusing the prompt gives denied, and checkAccess then also says denied rather than
        // prompt.
        JSONObject refused = host.answerPermissions(host.send("MediaLibrary", "requestAccess", new JSONObject()), false);
        assertEquals("denied", refused.getJSONObject("data").getString("state"));
        assertEquals("denied", state("checkAccess"));

        // Granting only the user-selected permission gives limited; a request granted afterwards
        // gives granted.
        shadowOf(host.activity().getApplication()).grantPermissions("android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
        assertEquals("limited", state("checkAccess"));
        JSONObject granted = host.answerPermissions(host.send("MediaLibrary", "requestAccess", new JSONObject()), true);
        assertEquals("granted", granted.getJSONObject("data").getString("state"));
    }

    @Test
    public void listsImagesAndVideosNewestFirstInClampedPages() throws Exception {
        // The audio item is newest (date_added 300) but must be left out, so the video (200) sorts
        // before the image (100).
        media.add(FileColumns.MEDIA_TYPE_IMAGE, "old.jpg", "image/jpeg", 100, new byte[3]);
        media.add(FileColumns.MEDIA_TYPE_AUDIO, "song.mp3", "audio/mpeg", 300, new byte[3]);
        media.add(FileColumns.MEDIA_TYPE_VIDEO, "new.mp4", "video/mp4", 200, new byte[5]);

        // A limit of 0 still yields one item, and hasMore is true because the image remains.
        JSONObject first = host.call("MediaLibrary", "listMedia", new JSONObject().put("limit", 0)).getJSONObject("data");
        JSONArray items = first.getJSONArray("items");
        assertEquals(1, items.length());
        assertTrue(first.getBoolean("hasMore"));
        assertEquals("new.mp4", items.getJSONObject(0).getString("name"));
        assertEquals("video", items.getJSONObject(0).getString("kind"));
        // date_added is in seconds: 200 becomes 200000 ms.
        assertEquals(200000L, items.getJSONObject(0).getLong("dateTakenMs"));

        // From offset 1 with limit 500 only the image remains, so hasMore is false.
        JSONObject rest = host.call("MediaLibrary", "listMedia", new JSONObject().put("offset", 1).put("limit", 500)).getJSONObject("data");
        assertEquals(1, rest.getJSONArray("items").length());
        assertEquals("image", rest.getJSONArray("items").getJSONObject(0).getString("kind"));
        assertFalse(rest.getBoolean("hasMore"));
    }

    @Test
    public void readsChunksClampedToTheFileAndThumbnailsAsJpeg() throws Exception {
        // A 400x300 red PNG serves as the stored bytes.
        Bitmap red = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        long id = media.add(FileColumns.MEDIA_TYPE_IMAGE, "red.png", "image/png", 1, png.toByteArray());

        JSONObject chunk = host.call("MediaLibrary", "readChunk",
                new JSONObject().put("id", id).put("offset", png.size() - 4).put("len", 100)).getJSONObject("data");
        assertEquals(png.size(), chunk.getLong("total"));
        byte[] tail = Base64.decode(chunk.getString("data"), Base64.NO_WRAP);
        assertEquals(4, tail.length);
        assertEquals(png.toByteArray()[png.size() - 1], tail[3]);
        // A request without an offset fails with the message "bad args".
        assertEquals("bad args", host.call("MediaLibrary", "readChunk", new JSONObject().put("id", id).put("len", 1))
                .getJSONObject("error").getString("message"));

        JSONObject thumb = host.call("MediaLibrary", "getThumbnail", new JSONObject().put("id", id).put("size", 64));
        byte[] jpeg = Base64.decode(thumb.getJSONObject("data").getString("data"), Base64.NO_WRAP);
        // FF D8 is the JPEG start-of-image marker, so the thumbnail comes back as JPEG even though
        // the source is PNG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }
}

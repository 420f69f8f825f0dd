/*
 * Tests SharePlugin's path from a share intent to the page. captureShare copies each shared stream
 * into the "shares" cache directory in the background and holds the result in the static
 * pendingShare until a bridge exists. getPendingShare hands the share out once. readChunk returns
 * a byte range of a copied file as base64, but only for files inside that directory. clearShare
 * empties the directory.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SharePluginTest extends HostTestBase {

    @Test
    public void shareCapturedBeforeTheBridgeIsHandedOutOnceReadInChunksAndCleared() throws Exception {
        Uri a = Uri.parse("content://gallery/one/photo.jpg");
        Uri b = Uri.parse("content://files/two/photo.jpg");
        shadowOf(host.context.getContentResolver()).registerInputStream(a, new ByteArrayInputStream("AAA".getBytes()));
        shadowOf(host.context.getContentResolver()).registerInputStream(b, new ByteArrayInputStream("BB".getBytes()));
        SharePlugin.captureShare(host.context, new Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(a, b)))
                .putExtra(Intent.EXTRA_TEXT, "look"));
        // Capture finishes in the background, so the test waits for it before starting the
        // activity.
        host.until(() -> SharePlugin.pendingShare != null);
        host.start(MainActivity.class, null);

        JSONObject share = host.call("Share", "getPendingShare", new JSONObject()).getJSONObject("data").getJSONObject("share");
        assertTrue(host.call("Share", "getPendingShare", new JSONObject()).getJSONObject("data").isNull("share"));
        assertEquals("look", share.getString("text"));
        JSONArray files = share.getJSONArray("files");
        assertEquals(2, files.length());
        String first = files.getJSONObject(0).getString("path");
        // Both streams are named photo.jpg, yet each copy gets its own path.
        assertNotEquals(first, files.getJSONObject(1).getString("path"));
        assertEquals("photo.jpg", files.getJSONObject(1).getString("name"));
        // 2 bytes, the length of the second stream.
        assertEquals(2, files.getJSONObject(1).getLong("size"));

        JSONObject chunk = host.call("Share", "readChunk", new JSONObject().put("path", first).put("offset", 1).put("len", 50));
        // Offset 1 with len 50 on the 3-byte copy returns only the 2 remaining bytes,
        // base64-encoded.
        assertEquals("QUE=", chunk.getJSONObject("data").getString("data"));
        File shares = new File(host.context.getCacheDir(), "shares");
        // The path text begins with the share directory's path, but after ".." it names a sibling
        // directory, which readChunk refuses.
        String outside = new File(shares, "../shares2/x").getPath();
        assertEquals("outside share cache", host.call("Share", "readChunk", new JSONObject().put("path", outside).put("offset", 0).put("len", 1))
                .getJSONObject("error").getString("message"));

        host.call("Share", "clearShare", new JSONObject());
        // Clearing also runs in the background, so the test waits until the directory is empty.
        host.until(() -> shares.list().length == 0);
        assertEquals(0, shares.list().length);
    }
}

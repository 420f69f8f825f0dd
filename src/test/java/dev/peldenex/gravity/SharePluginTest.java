package dev.peldenex.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharePluginTest {

    @Test
    public void sharedStreamsAreCopiedToTheShareCacheAndParkedWithoutABridge() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Uri a = Uri.parse("content://gallery/one/photo.jpg");
        Uri b = Uri.parse("content://files/two/photo.jpg");
        shadowOf(ctx.getContentResolver()).registerInputStream(a, new ByteArrayInputStream("AAA".getBytes()));
        shadowOf(ctx.getContentResolver()).registerInputStream(b, new ByteArrayInputStream("BB".getBytes()));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(a, b)))
                .putExtra(Intent.EXTRA_TEXT, "look");

        SharePlugin.captureShare(ctx, send);
        for (int i = 0; i < 100 && SharePlugin.pendingShare == null; i++) Thread.sleep(50);

        JSObject share = SharePlugin.pendingShare;
        assertEquals("look", share.getString("text"));
        JSONArray files = share.getJSONArray("files");
        assertEquals(2, files.length());
        File first = new File(files.getJSONObject(0).getString("path"));
        File second = new File(files.getJSONObject(1).getString("path"));
        assertEquals(new File(ctx.getCacheDir(), "shares"), first.getParentFile());
        assertNotEquals(first, second);
        assertEquals("AAA", new String(Files.readAllBytes(first.toPath())));
        assertEquals(2, files.getJSONObject(1).getLong("size"));
        assertEquals("photo.jpg", files.getJSONObject(1).getString("name"));
    }
}

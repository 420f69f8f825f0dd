/*
 * Exercises the FileActions plugin through the host. Each test starts MainActivity first, then
 * checks the intents the plugin launches, the DownloadManager requests and completion events,
 * FileProvider sharing, and resumable MediaStore saves against a fake provider.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class FileActionsTest extends HostTestBase {

    @Before
    public void setUp() throws Exception {
        host.start(MainActivity.class, null);
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return host.call("FileActions", method, options);
    }

    private String error(String method, JSONObject options) throws Exception {
        return call(method, options).getJSONObject("error").getString("message");
    }

    /**
     * Returns the next activity intent started through the application, or null; each call
     * consumes one.
     */
    private Intent started() {
        return shadowOf(host.activity().getApplication()).getNextStartedActivity();
    }

    @Test
    public void openUrlViewsOnlyHttpLinks() throws Exception {
        // A file: URL is refused and nothing is launched, while an https URL opens a VIEW intent.
        assertEquals("bad url", error("openUrl", new JSONObject().put("url", "file:///etc/hosts")));
        assertNull(started());
        assertTrue(call("openUrl", new JSONObject().put("url", "https://example.org/a")).getBoolean("success"));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());
    }

    @Test
    public void downloadIsEnqueuedAndOpenedWhenItsCompletionArrives() throws Exception {
        // The listener is registered before the download so the finish event is captured.
        String listener = host.listen("FileActions", "downloadFinished");
        assertEquals("bad url", error("downloadAndOpen", new JSONObject().put("url", "ftp://x/y")));
        // The name "a/b.pdf" must be saved as a_b.pdf under Download/Gravity, so a slash cannot
        // create a subfolder.
        long id = call("downloadAndOpen", new JSONObject().put("url", host.base() + "/files/r.pdf").put("name", "a/b.pdf")
                .put("mime", "application/pdf")).getJSONObject("data").getLong("downloadId");
        DownloadManager dm = host.context.getSystemService(DownloadManager.class);
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/Gravity/a_b.pdf"));
        // Marks the request successful so the app's completion check reports ok.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // The first broadcast names a different id and must be ignored; only the matching id
        // produces the single event asserted below.
        host.context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        host.context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        host.idle();

        assertEquals(1, host.events(listener).size());
        JSONObject finished = host.events(listener).get(0);
        assertEquals(id, finished.getLong("downloadId"));
        assertTrue(finished.getBoolean("ok"));
        Intent open = started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
    }

    @Test
    public void shareTextOpensAChooserAndRejectsEmptyText() throws Exception {
        assertEquals("no text", error("shareText", new JSONObject().put("text", "")));
        call("shareText", new JSONObject().put("text", "hi").put("title", "T"));
        // The chooser wraps the SEND intent in EXTRA_INTENT.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("hi", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareImageSharesTheCachedFileThroughTheFileProvider() throws Exception {
        // The bytes of "PNG" in Base64; the ':' in "pic:1.png" must become '_' in the cached name.
        String png = Base64.encodeToString("PNG".getBytes(), Base64.DEFAULT);
        call("shareImage", new JSONObject().put("data", png).put("name", "pic:1.png"));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is written under cache/shared and exposed through the app's FileProvider
        // authority.
        assertEquals("content://dev.peldenex.gravity.fileprovider/shared/pic_1.png", uri.toString());
        assertEquals("PNG", new String(Files.readAllBytes(new File(host.context.getCacheDir(), "shared/pic_1.png").toPath())));
    }

    @Test
    public void streamedSaveResumesAtItsOffsetAndIsPublishedOnlyWhenClosedOk() throws Exception {
        // Installs the fake MediaStore, which lets the test read rows and their backing files.
        MediaStoreHost media = MediaStoreHost.install();
        // Stream ids are numbered in open order, so the first is st-1 and the resumed stream below
        // is st-2.
        JSONObject open = call("streamOpen", new JSONObject().put("name", "big.bin")).getJSONObject("data");
        assertEquals("st-1", open.getString("streamId"));
        assertEquals(0, open.getLong("offset"));
        write("st-1", "hello world");
        // Closing without ok leaves the row pending (is_pending 1), so the file is not published
        // yet.
        call("streamClose", new JSONObject().put("streamId", "st-1"));
        // The resume token is the MediaStore row's content URI.
        Uri uri = Uri.parse(open.getString("resumeToken"));
        assertEquals(1, (int) media.row(uri).getAsInteger("is_pending"));
        assertEquals("Download/Gravity", media.row(uri).getAsString("relative_path"));

        JSONObject resumed = call("streamOpen", new JSONObject().put("resumeToken", uri.toString())).getJSONObject("data");
        // Resuming starts at 11, the length of "hello world".
        assertEquals(11, resumed.getLong("offset"));
        // Truncating to 5 keeps "hello"; appending " there" then gives "hello there".
        call("streamTruncate", new JSONObject().put("streamId", "st-2").put("offset", 5));
        write("st-2", " there");
        assertTrue(call("streamClose", new JSONObject().put("streamId", "st-2").put("ok", true)).getBoolean("success"));
        // A closed stream is forgotten, so further writes fail.
        assertEquals("no such stream", error("streamWrite", new JSONObject().put("streamId", "st-2").put("b64", "")));

        assertEquals(0, (int) media.row(uri).getAsInteger("is_pending"));
        assertEquals("hello there", new String(Files.readAllBytes(media.file(Long.parseLong(uri.getLastPathSegment())).toPath()),
                StandardCharsets.UTF_8));

        // A token naming a row outside Downloads/Gravity is refused and its bytes stay as they were.
        long photo = media.add(1, "p.jpg", "image/jpeg", 1, "JPEG".getBytes());
        // The token points at a row outside Download/Gravity, so it is refused before anything is
        // written.
        assertEquals("bad resumeToken", error("streamOpen", new JSONObject().put("resumeToken", "content://media/external/downloads/" + photo)));
        assertEquals("JPEG", new String(Files.readAllBytes(media.file(photo).toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Sends the text as NO_WRAP Base64 and fails the test unless the write succeeds.
     */
    private void write(String stream, String text) throws Exception {
        String b64 = Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertTrue(call("streamWrite", new JSONObject().put("streamId", stream).put("b64", b64)).getBoolean("success"));
    }
}

/*
 * Exercises the AppUpdate plugin through the host bridge: it covers capability reporting,
 * downloads checked by hash and size, install through the file provider, cleanup and the
 * install-permission round trip. Each test starts MainActivity, listens for updateState events and
 * denies install rights, then calls the plugin and reads the reply's data or its error message. A
 * download finishes only when complete writes the APK into external files and broadcasts
 * completion for the newest request. The plugin's verifying state, then ready or failed, then
 * arrives on the listener.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class AppUpdateTest extends HostTestBase {
    /**
     * Any bytes serve as the package, because tests hash them and use their length as the declared
     * size, so the checks stay consistent if these bytes change.
     */
    private static final byte[] APK = "PK apk bytes".getBytes();
    /**
     * Listener id for updateState events, read by states and by host.events.
     */
    private String states;

    @Before
    public void setUp() throws Exception {
        host.start(MainActivity.class, null);
        states = host.listen("AppUpdate", "updateState");
        // Every test starts with install rights denied, so canInstall stays false until a test
        // grants it.
        shadowOf(host.context.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return host.call("AppUpdate", method, options);
    }

    private File apk(int versionCode) {
        // The path must match the plugin's target for complete and the existence checks to work;
        // for example, version 7 gives gravity-update-7.apk in the external files root.
        return new File(host.context.getExternalFilesDir(null), "gravity-update-" + versionCode + ".apk");
    }

    /** The states of the updateState events once n have arrived, each with its reason if any. */
    private List<String> states(int n) throws Exception {
        List<String> out = new ArrayList<>();
        // Waits until n events have arrived and renders each one as state or state/reason; for
        // example, a failed event with reason integrity becomes failed/integrity.
        for (JSONObject e : host.awaitEvents(states, n)) out.add(e.getString("state") + (e.has("reason") ? "/" + e.getString("reason") : ""));
        return out;
    }

    /** Plays DownloadManager: the file it wrote, then its completion broadcast. */
    private void complete(int versionCode, byte[] bytes) throws Exception {
        // The file is written before the broadcast so the plugin finds it when it handles
        // completion.
        Files.write(apk(versionCode).toPath(), bytes);
        DownloadManager dm = host.context.getSystemService(DownloadManager.class);
        // Keeps the largest download id, which is the most recently enqueued request; the shadow
        // then marks that request successful so a status query reports completion.
        long id = -1;
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            while (c.moveToNext()) id = Math.max(id, c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
        }
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        host.context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the main looper so the receiver handles the broadcast before the caller asserts.
        host.idle();
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Gives two uppercase hex digits per byte, so 0x0A becomes 0A, and the 32 digest bytes
        // give 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    @Test
    public void capabilityReportsChannelInstallRightAndMeteredNetwork() throws Exception {
        ConnectivityManager cm = host.context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities unmetered = ShadowNetworkCapabilities.newInstance();
        shadowOf(unmetered).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        // NOT_METERED on the active network makes the plugin report the network as unmetered.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), unmetered);
        JSONObject cap = call("getCapability", new JSONObject()).getJSONObject("data");
        assertEquals("sideload", cap.getString("channel"));
        assertFalse(cap.getBoolean("canInstall"));
        assertFalse(cap.getBoolean("metered"));

        // Capabilities without NOT_METERED make the same network count as metered, and granting
        // install rights flips canInstall to true.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        shadowOf(host.context.getPackageManager()).setCanRequestPackageInstalls(true);
        cap = call("getCapability", new JSONObject()).getJSONObject("data");
        assertTrue(cap.getBoolean("canInstall"));
        assertTrue(cap.getBoolean("metered"));
    }

    @Test
    public void downloadIsVerifiedWhenCompleteAndARepeatKeepsItsPartialFile() throws Exception {
        JSONObject options = new JSONObject().put("url", host.base() + "/gravity.apk").put("versionCode", 7)
                .put("sha256", sha256(APK)).put("size", APK.length);
        call("download", options);
        assertEquals(List.of("downloading"), states(1));
        // A one-byte partial file sits at the target path; the repeated request must succeed
        // without deleting it and without emitting a second downloading state.
        Files.write(apk(7).toPath(), new byte[] {'P'});
        assertTrue(call("download", options).getBoolean("success"));
        // Gives any stray state event time to arrive before the count.
        Thread.sleep(300);
        assertTrue(apk(7).exists());
        assertEquals(1, host.events(states).size());

        // The correct bytes match both sha256 and size, so verification reaches ready.
        complete(7, APK);
        assertEquals(List.of("downloading", "verifying", "ready"), states(3));
    }

    @Test
    public void mismatchedDownloadFailsIntegrityAndBadArgsAreRejected() throws Exception {
        // A missing versionCode, a file scheme URL and an http URL without sha256 and size are
        // each rejected with bad args.
        assertEquals("bad args", call("download", new JSONObject().put("url", host.base() + "/a.apk")).getJSONObject("error").getString("message"));
        assertEquals("bad args", call("download", new JSONObject().put("url", "file:///a.apk").put("versionCode", 3))
                .getJSONObject("error").getString("message"));

        assertEquals("bad args", call("download", new JSONObject().put("url", host.base() + "/a.apk").put("versionCode", 3))
                .getJSONObject("error").getString("message"));

        // The declared size is one byte over the real length while the hash matches, so only the
        // size can disagree; the failure carries the reason integrity and the file is deleted.
        call("download", new JSONObject().put("url", host.base() + "/gravity.apk").put("versionCode", 8).put("size", APK.length + 1)
                .put("sha256", sha256(APK)));
        complete(8, APK);
        assertEquals(List.of("downloading", "verifying", "failed/integrity"), states(3));
        assertFalse(apk(8).exists());
    }

    @Test
    public void installOpensTheDownloadedApkThroughTheFileProviderAndCleanupRemovesIt() throws Exception {
        // Installing before that version's file exists is refused.
        assertEquals("not downloaded", call("install", new JSONObject().put("versionCode", 9)).getJSONObject("error").getString("message"));
        Files.write(apk(9).toPath(), APK);
        call("install", new JSONObject().put("versionCode", 9));
        // The install intent goes out through the application's started activities, and its
        // content URI exposes the file under the provider's updates path instead of a file path.
        Intent view = shadowOf(host.activity().getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://dev.peldenex.gravity.fileprovider/updates/gravity-update-9.apk", view.getDataString());
        assertEquals("application/vnd.android.package-archive", view.getType());

        call("cleanup", new JSONObject());
        assertFalse(apk(9).exists());
    }

    @Test
    public void installPermissionIsAskedInSettingsAndReportedOnReturn() throws Exception {
        // Sent without waiting, because the reply comes only after the settings screen returns.
        String id = host.send("AppUpdate", "requestInstallPermission", new JSONObject());
        ShadowActivity activity = shadowOf(host.activity());
        ShadowActivity.IntentForResult asked = null;
        // Polls up to 500 times at 10 ms, about five seconds, for the plugin to open the settings
        // screen from its own thread.
        for (int i = 0; i < 500 && asked == null; i++, Thread.sleep(10)) asked = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.intent.getAction());
        // The result code is CANCELED yet granted is true, so after the screen returns the plugin
        // reads the package manager's install right, not the result code.
        shadowOf(host.context.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(host.await(id, 10000).getJSONObject("data").getBoolean("granted"));
        // With the right already held, a second request answers granted without opening settings.
        assertTrue(call("requestInstallPermission", new JSONObject()).getJSONObject("data").getBoolean("granted"));
    }
}

/*
 * Starts MainActivity under the host harness and checks its launch work: registered plugins,
 * notification channels, crash handler, web view client and the engine-config request. Further
 * tests follow the intent extras the activity reads. These are pushUrl parked for the page or sent
 * as an event, callLock reporting over the keyguard, ACTION_SEND files copied into the cache, and
 * the gravity-debug link that runs page script. Server traffic is checked through
 * host.awaitReceived and host.received. Counts taken after a short sleep show that a thing
 * happened once and not more.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Base64;

import app.call.PendingCallStore;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends HostTestBase {

    @Test
    public void launchRegistersPluginsChannelsCrashHandlerAndFetchesEngineConfig() throws Exception {
        MainActivity activity = host.start(MainActivity.class, null);

        for (String p : new String[] {"LaunchInfo", "DeviceFacts", "SystemBars", "PresenceLocation", "AppOptimization",
                "PushBridge", "FileActions", "Share", "MediaLibrary", "CallAudio", "NativeCall", "HapticsEngine",
                "SmsConsent", "AppUpdate", "JPushBridge", "PhoneAuth"}) {
            // The plugin name is the assertion message, so a failure names the plugin the bridge
            // lacks.
            assertNotNull(p, activity.getBridge().getPlugin(p));
        }
        // A fresh launch reports restored as false.
        assertEquals(false, host.call("LaunchInfo", "getLaunch", new JSONObject()).getJSONObject("data").getBoolean("restored"));
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // Exactly nine notification channels exist right after launch.
        assertEquals(9, nm.getNotificationChannels().size());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter.CrashFileHandler);
        assertTrue(activity.getBridge().getWebViewClient() instanceof GravityWebViewClient);
        // Waits until the mock server has seen a request on this path.
        host.awaitReceived("/api/v1/calls/engine-config");
    }

    @Test
    public void pushUrlIsParkedUntilAskedForThenSentAsEvent() throws Exception {
        host.start(MainActivity.class, new Intent().putExtra("pushUrl", "/chat?c=7"));
        JSONObject parked = host.call("PushBridge", "getLaunchUrl", new JSONObject()).getJSONObject("data");
        assertEquals("/chat?c=7", parked.getString("url"));
        // The parked url is handed out once; the second getLaunchUrl gets a null url.
        assertTrue(host.call("PushBridge", "getLaunchUrl", new JSONObject()).getJSONObject("data").isNull("url"));

        String listener = host.listen("PushBridge", "launchUrl");
        // With a launchUrl listener registered, a pushUrl in a new intent arrives as an event
        // instead of being parked.
        host.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("pushUrl", "/notifications"));
        assertEquals("/notifications", host.events(listener).get(0).getString("url"));
    }

    @Test
    public void lockScreenCallLaunchShowsOverKeyguardAndReportsOnce() throws Exception {
        JSONObject ring = new JSONObject().put("call_id", "lock-1").put("ring_url", host.base() + "/api/v1/push/ring-ack");
        PendingCallStore.savePending(host.context, ring);
        KeyguardManager km = host.context.getSystemService(KeyguardManager.class);
        // Locks the keyguard so the launch report should show keyguard=1.
        shadowOf(km).setKeyguardLocked(true);

        MainActivity activity = host.start(MainActivity.class,
                new Intent(Intent.ACTION_VIEW).putExtra("callLock", true).putExtra("pushUrl", "/chat?answer=1"));
        // Focus is reported twice so the test can show the "focused" report is sent only once.
        activity.onWindowFocusChanged(true);
        activity.onWindowFocusChanged(true);

        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
        String launched = host.awaitReceived("/api/v1/telemetry/client-error", "main_activity launched");
        // The launch report must carry keyguard=1 from the locked keyguard and answer=1 from the
        // pushUrl query.
        assertTrue(launched, launched.contains("keyguard=1") && launched.contains("answer=1"));
        host.awaitReceived("/api/v1/telemetry/client-error", "main_activity focused");
        // Gives any duplicate reports time to reach the server before they are counted.
        Thread.sleep(300);
        assertEquals(1, host.received("main_activity launched").size());
        assertEquals(1, host.received("main_activity focused").size());
    }

    @Test
    public void sharedFileIsCopiedAndDeliveredOnce() throws Exception {
        Uri photo = Uri.parse("content://gallery/photo.jpg");
        // Serves the bytes "JPEG" for the content URI so the activity can read the shared stream.
        shadowOf(host.context.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream("JPEG".getBytes()));
        host.start(MainActivity.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo));

        String listener = host.listen("Share", "shareReceived");
        List<JSONObject> shares = host.awaitEvents(listener, 1);
        Thread.sleep(300);
        // After the pause there is still one event, and the file is named after the URI's last
        // segment, e.g. "photo.jpg", with one copy in cache/shares.
        assertEquals(1, host.events(listener).size());
        assertEquals("photo.jpg", shares.get(0).getJSONArray("files").getJSONObject(0).getString("name"));
        assertEquals(1, new java.io.File(host.context.getCacheDir(), "shares").list().length);
    }

    @Test
    public void debugIntentEvaluatesItsScriptOnlyOnADebuggableBuild() throws Exception {
        MainActivity activity = host.start(MainActivity.class, null);
        // The script is encoded into the c parameter, and id=9 labels its output.
        String code = Base64.encodeToString("return 6*7".getBytes(StandardCharsets.UTF_8), 11);
        Intent debug = new Intent(Intent.ACTION_VIEW, Uri.parse("gravity-debug://js?id=9&c=" + code));

        host.newIntent(debug);
        List<String> run = host.scripts("return 6*7");
        assertEquals(1, run.size());
        // The script is wrapped so its JSON result is logged with the "GVDBG 9 " prefix.
        assertTrue(run.get(0).contains("console.log('GVDBG 9 '+JSON.stringify("));

        // Clearing FLAG_DEBUGGABLE makes the same intent run nothing, so the count stays at one.
        activity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        host.newIntent(debug);
        assertEquals(1, host.scripts("return 6*7").size());
    }
}

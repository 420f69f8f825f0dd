/*
 * Checks two crash paths. When the WebView renderer dies, the app reports it to the telemetry
 * endpoint and rebuilds the activity in the same process. An uncaught exception is written to a
 * file and passed to the previous handler, then posted at the next startup along with the system's
 * exit records. Every post is captured by the server that the shared AppHost runs.
 */
package dev.peldenex.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.webkit.RenderProcessGoneDetail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

public class CrashReporterTest extends HostTestBase {

    @Test
    public void goneRendererIsReportedAndTheActivityRecreatedWithTheAppAlive() throws Exception {
        MainActivity first = host.start(MainActivity.class, null);
        RenderProcessGoneDetail detail = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 2; }
        };

        // Returning true tells WebView the app handled the lost renderer; returning false would
        // let the system kill the app, and the restored launch below could not be observed.
        assertTrue(first.getBridge().getWebViewClient().onRenderProcessGone(first.getBridge().getWebView(), detail));
        // Runs the queued main-looper work, so both the report and the activity recreation finish
        // before the asserts.
        host.idle();

        JSONObject report = new JSONObject(host.awaitReceived("/api/v1/telemetry/client-error", "renderer_gone"));
        assertEquals("renderer_gone didCrash=true priority=2", report.getString("message"));
        assertEquals("renderer_gone", report.getString("kind"));
        // A different activity instance proves recreation, and the LaunchInfo plugin reports it as
        // restored rather than as a cold start.
        assertNotSame(first, host.activity());
        assertTrue(host.call("LaunchInfo", "getLaunch", new JSONObject()).getJSONObject("data").getBoolean("restored"));
    }

    @Test
    public void uncaughtCrashIsWrittenHandedOnAndPostedOnceAtNextStart() throws Exception {
        Context ctx = host.context;
        // One-element array so the lambda can record which throwable was handed on.
        Throwable[] handedOn = new Throwable[1];
        Thread t = new Thread("worker-7");
        new CrashReporter.CrashFileHandler(ctx, (th, e) -> handedOn[0] = e)
                .uncaughtException(t, new IllegalStateException("boom"));
        File trace = new File(ctx.getFilesDir(), "gravity_crash.txt");
        // The file starts with a thread-name line, followed directly by the exception's string
        // form and stack trace.
        assertTrue(new String(Files.readAllBytes(trace.toPath()), StandardCharsets.UTF_8)
                .startsWith("thread=worker-7\njava.lang.IllegalStateException: boom"));
        assertTrue(handedOn[0] instanceof IllegalStateException);

        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        long now = System.currentTimeMillis();
        // Three exit records at 3, 2 and 1 seconds ago; the user-requested exit must not be
        // posted, which is why exactly two requests arrive.
        shadowOf(am).addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH, now - 3000, null));
        shadowOf(am).addApplicationExitInfo(exit(ApplicationExitInfo.REASON_USER_REQUESTED, now - 2000, null));
        // The ANR trace has a noise line, a Cause line, then 20 identical frames; the report must
        // drop everything before "Cause:" and keep 14 of the frames.
        String anrTrace = "noise\nCause: input dispatching timed out\n" + "at a.B.c(B.java:1)\n".repeat(20);
        shadowOf(am).addApplicationExitInfo(exit(ApplicationExitInfo.REASON_ANR, now - 1000, anrTrace));

        // Running startup twice checks the post-once rule: the second run finds nothing new to
        // send, so the count stays at 2.
        new StartupRunnable(ctx, 0).run();
        new StartupRunnable(ctx, 0).run();

        List<JSONObject> got = host.server.received();
        assertEquals(2, got.size());
        assertEquals("/api/v1/telemetry/client-error", got.get(0).getString("path"));
        // The system lists the newest exit first.
        JSONObject anr = new JSONObject(got.get(0).getString("body"));
        JSONObject crash = new JSONObject(got.get(1).getString("body"));
        assertEquals("crash", crash.getString("kind"));
        String msg = crash.getString("message");
        // Crash messages give reason, status, importance, process and time, then " | " and the
        // saved crash-file contents.
        assertTrue(msg, msg.startsWith("crash reason=crash status=0 importance=100 proc=gravity at="));
        assertTrue(msg, msg.contains(" | thread=worker-7\njava.lang.IllegalStateException: boom\nat "));
        String anrMsg = anr.getString("message");
        assertTrue(anrMsg, anrMsg.contains("reason=anr") && anrMsg.contains("| Cause: input dispatching"));
        assertFalse(anrMsg.contains("noise"));
        // Splitting on the frame text yields one more piece than there are matches, so 15 pieces
        // means 14 frames were kept.
        assertEquals(14, anrMsg.split("at a.B.c").length - 1);
        // The crash file is deleted once posted, so a later start cannot send it again.
        assertFalse(trace.exists());
    }

    /**
     * Every record gets importance 100 and process "gravity", which the crash message above
     * depends on; a trace stream is attached only when one is given.
     */
    private static ApplicationExitInfo exit(int reason, long ts, String trace) {
        ApplicationExitInfoBuilder b = ApplicationExitInfoBuilder.newBuilder().setReason(reason)
                .setTimestamp(ts).setImportance(100).setProcessName("gravity");
        if (trace != null) b.setTraceInputStream(new ByteArrayInputStream(trace.getBytes(StandardCharsets.UTF_8)));
        return b.build();
    }
}

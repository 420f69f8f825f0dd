/*
 * Sends client error reports as JSON POSTs, drawing on three sources: renderer loss, exit records
 * of earlier processes, and a stack-trace file left by the uncaught-exception handler.
 * buildPayload assembles the body, and postReport adds the version, device facts and install id,
 * then sends it synchronously. onRendererGone moves that call onto its own thread. reportPastExits
 * runs at launch and reads the file that CrashFileHandler wrote in the dying process, so the
 * handler must be installed before a crash for the Java trace to appear. State is shared through
 * the preference files "gravity_crash", "gravity_device_facts" and "gravity_call_diag" and through
 * filesDir/gravity_crash.txt.
 */
package dev.peldenex.gravity;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import cn.jiguang.a.b_2;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crash reporting: builds the {@code /api/v1/telemetry/client-error} payload and POSTs it from
 * native code.
 *
 * Sources:
 *   - onRendererGone: the WebView renderer process died.
 *   - reportPastExits: exits of earlier processes, read from ApplicationExitInfo at the next launch.
 *   - CrashFileHandler: writes uncaught Java exceptions to a file that reportPastExits attaches to
 *     the matching REASON_CRASH record.
 */
public final class CrashReporter {
  /**
   * These values fill the payload's "kind" field: onRendererGone uses the first and
   * reportPastExits the second.
   */
  private static final String KIND_RENDERER_GONE = "renderer_gone";
  private static final String KIND_CRASH = "crash";

  /**
   * The message, kind and platform keys are always written, and a null appVersion becomes "".
   * device_id and build_sha are added only when non-empty, and version_code only when positive, so
   * a versionCode of 0 omits the key.
   */
  public static JSONObject buildPayload(
    String message,
    String kind,
    String appVersion,
    int versionCode,
    String buildSha,
    String deviceId,
    JSONObject device
  ) throws JSONException {
    JSONObject obj = new JSONObject();
    obj.put("message", message);
    obj.put("kind", kind);
    obj.put("platform", "android");
    obj.put("app_version", appVersion == null ? "" : appVersion);
    if (deviceId != null && !deviceId.isEmpty()) obj.put("device_id", deviceId);
    if (versionCode > 0) obj.put("version_code", versionCode);
    if (buildSha != null && !buildSha.isEmpty()) obj.put("build_sha", buildSha);
    // Device facts; the key is omitted when none could be collected.
    if (device != null) obj.put("device", device);
    return obj;
  }

  /** Posts one report synchronously on the calling thread; failures are only logged. */
  public static void postReport(final Context context, final String baseUrl, final String message, final String kind) {
    // Every failure, from package lookup to the HTTP exchange, ends in the catch below, and the
    // connection is released in finally.
    HttpURLConnection conn = null;
    try {
      String appVersion = "";
      int versionCode = 0;
      try {
        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // For example, versionName "1.4" with versionCode 57 gives "1.4 (57)"; a null versionName
        // yields "null (57)" through string concatenation.
        appVersion = pi.versionName + " (" + pi.versionCode + ")";
        versionCode = pi.versionCode;
      } catch (Exception ignored) {}
      JSONObject device = null;
      try {
        device = DeviceFacts.collectDeviceFacts(context);
      } catch (Throwable ignored) {}
      String buildSha = "73f78b5";
      if (buildSha != null && buildSha.length() > 40) buildSha = buildSha.substring(0, 40);
      // Per-install id stored in the device facts prefs.
      String deviceId = null;
      try {
        SharedPreferences facts = context.getSharedPreferences("gravity_device_facts", Context.MODE_PRIVATE);
        deviceId = facts.getString("device_id", null);
        // An empty stored id is treated as absent so that buildPayload leaves out the key.
        if (deviceId != null && deviceId.isEmpty()) deviceId = null;
      } catch (Throwable ignored) {}
      JSONObject payload = buildPayload(message, kind, appVersion, versionCode, buildSha, deviceId, device);

      // The path is appended as-is, so a baseUrl ending in "/" produces a double slash, and a null
      // baseUrl throws and is caught below.
      URL url = new URL(baseUrl.concat("/api/v1/telemetry/client-error"));
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("POST");
      // These timeouts bound how long the calling thread can block, at most about 10 s each for
      // connecting and reading.
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(10000);
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      try (OutputStream os = conn.getOutputStream()) {
        os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
      }
      // The response code is only logged; there is no retry.
      Log.i("CrashReport", "posted " + kind + " report: " + conn.getResponseCode());
    } catch (Exception e) {
      cn.jpush.android.ab.g.c("post: ", "CrashReport", e);
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  /**
   * Reports that the WebView renderer process went away, on a background thread.
   */
  public static void onRendererGone(Context ctx, int rendererPriority, boolean didCrash) {
    // Only the application context is handed to the thread.
    final Context appCtx = ctx.getApplicationContext();
    // The result looks like "renderer_gone didCrash=true priority=2".
    String message = "renderer_gone" + " didCrash=" + didCrash + " priority=" + rendererPriority;
    // postReport blocks on the network, so it runs on a separate named thread.
    new Thread(() -> postReport(appCtx, getBaseUrl(appCtx), message, KIND_RENDERER_GONE), "gravity-renderer-gone")
      .start();
  }

  /**
   * Reports exits of earlier processes recorded by ApplicationExitInfo (API 30+) that are newer
   * than the last reported timestamp. The timestamp is stored before posting.
   */
  public static void reportPastExits(final Context context) {
    // ApplicationExitInfo exists only from API 30 onward.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (am == null) return;
    SharedPreferences prefs = context.getSharedPreferences("gravity_crash", Context.MODE_PRIVATE);
    // With the default of 0 on a first run, every record returned is newer and gets considered.
    long lastTs = prefs.getLong("last_reported_ts", 0L);
    List<ApplicationExitInfo> exits = ProcessExitReasons.getProcessExitReasons(am, context.getPackageName());

    // Stack trace written by CrashFileHandler; read once and deleted.
    String jsMessage = null;
    try {
      java.io.File f = new java.io.File(context.getFilesDir(), "gravity_crash.txt");
      if (f.exists()) {
        StringBuilder sb = new StringBuilder();
        try (
          java.io.BufferedReader br = new java.io.BufferedReader(
            new java.io.InputStreamReader(new java.io.FileInputStream(f), StandardCharsets.UTF_8)
          )
        ) {
          String line;
          while ((line = br.readLine()) != null && sb.length() < 16384) sb.append(line).append('\n');
        }
        // The file is deleted even when no REASON_CRASH record uses it, so a stored trace is
        // offered only once.
        f.delete();
        jsMessage = sb.toString();
      }
    } catch (Throwable ignored) {}

    List<String> messages = new java.util.ArrayList<>();
    // newest advances for every record past lastTs, including reasons skipped below, so those
    // records are not revisited on the next launch.
    long newest = lastTs;
    for (ApplicationExitInfo e : exits) {
      if (e.getTimestamp() <= lastTs) continue;
      newest = Math.max(newest, e.getTimestamp());
      int r = e.getReason();
      if (
        r != ApplicationExitInfo.REASON_CRASH &&
        r != ApplicationExitInfo.REASON_CRASH_NATIVE &&
        r != ApplicationExitInfo.REASON_ANR &&
        r != ApplicationExitInfo.REASON_SIGNALED &&
        r != ApplicationExitInfo.REASON_INITIALIZATION_FAILURE &&
        r != ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE &&
        r != ApplicationExitInfo.REASON_LOW_MEMORY
      ) continue;
      // REASON_CRASH uses the stored Java stack trace; other reasons use the system trace (API 31+).
      String body = null;
      // Each REASON_CRASH record in this batch receives the same stored trace.
      if (r == ApplicationExitInfo.REASON_CRASH && jsMessage != null) {
        body = jsMessage;
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        try {
          java.io.InputStream is = e.getTraceInputStream();
          if (is != null) {
            try {
              byte[] buf = new byte[8192];
              StringBuilder sb = new StringBuilder();
              int n;
              // Reading stops once 65536 characters are collected, which is checked before each
              // append, so the body can overshoot by up to one 8192-byte chunk.
              while ((n = is.read(buf)) > 0 && sb.length() < 65536) {
                sb.append(new String(buf, 0, n, StandardCharsets.UTF_8));
              }
              body = sb.toString();
            } finally {
              is.close();
            }
          }
        } catch (Throwable ignored) {}
      }
      String retype;
      switch (r) {
        case ApplicationExitInfo.REASON_ANR:
          retype = "anr";
          break;
        case ApplicationExitInfo.REASON_CRASH_NATIVE:
          retype = "crash_native";
          break;
        case ApplicationExitInfo.REASON_SIGNALED:
          retype = "signaled";
          break;
        case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
          retype = "init_failure";
          break;
        case ApplicationExitInfo.REASON_LOW_MEMORY:
          retype = "low_memory";
          break;
        case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
          retype = "resource";
          break;
        case ApplicationExitInfo.REASON_CRASH:
          retype = "crash";
          break;
        default:
          retype = b_2.a(r, "reason");
      }
      // The header reads, for example, "crash reason=anr status=0 importance=100 proc=- at=<ms>
      // desc=-", with newlines in the description flattened to spaces.
      StringBuilder report = new StringBuilder("crash reason=").append(retype)
        .append(" status=").append(e.getStatus())
        .append(" importance=").append(e.getImportance())
        .append(" proc=").append(e.getProcessName() == null ? "-" : e.getProcessName())
        .append(" at=").append(e.getTimestamp())
        .append(" desc=").append(e.getDescription() == null ? "-" : e.getDescription().replace('\n', ' ').trim());
      if (body != null && !body.isEmpty()) {
        // Keep only lines naming the cause or a stack frame, bounded by frame count and length.
        report.append(" | ");
        StringBuilder cause = new StringBuilder();
        String[] lines = body.split("\n");
        int frames = 0;
        for (String ln : lines) {
          String trimmed = ln.trim();
          if (trimmed.isEmpty()) continue;
          if (
            trimmed.startsWith("signal ") ||
            trimmed.startsWith("Abort message") ||
            trimmed.startsWith("Cause:") ||
            trimmed.startsWith("thread=") ||
            trimmed.contains("Exception") ||
            trimmed.contains("Error:") ||
            trimmed.startsWith("at ") ||
            trimmed.startsWith("Caused by") ||
            trimmed.matches("^#\\d+ .*")
          ) {
            if (trimmed.startsWith("#") || trimmed.startsWith("at ")) {
              // The post-increment lets frames 0 through 13 through, keeping 14 frame lines; later
              // frames are skipped, but scanning continues for cause lines.
              if (frames++ >= 14) continue;
            }
            // The first line that would push the cause past 1400 characters ends the scan
            // entirely; it is not merely skipped.
            if (cause.length() + trimmed.length() + 1 > 1400) break;
            cause.append(trimmed).append('\n');
          }
        }
        report.append(cause.toString().trim());
      }
      String out = report.toString();
      // The header and the condensed trace together are cut to 1900 characters.
      if (out.length() > 1900) out = out.substring(0, 1900);
      messages.add(out);
    }
    // The timestamp is saved before any post, so a report that fails to send is not retried on a
    // later launch.
    if (newest != lastTs) prefs.edit().putLong("last_reported_ts", newest).apply();
    if (messages.isEmpty()) return;

    final String baseUrl = getBaseUrl(context);
    // The posts run one after another on the calling thread, so reportPastExits blocks for the
    // network calls.
    for (String msg : messages) postReport(context, baseUrl, msg, KIND_CRASH);
  }

  /** Base URL from the "gravity_call_diag" prefs, or the default when unset. */
  public static String getBaseUrl(Context context) {
    String override = null;
    try {
      override = context.getSharedPreferences("gravity_call_diag", Context.MODE_PRIVATE).getString("base", null);
    } catch (Throwable ignored) {}
    // A non-empty "base" value replaces the default endpoint; postReport appends the API path to
    // it.
    return override != null && !override.isEmpty() ? override : "https://telemetry.example";
  }

  /**
   * An UncaughtExceptionHandler that writes the thread name and stack trace to
   * filesDir/gravity_crash.txt and then calls the previous handler. reportPastExits picks the file
   * up at the next launch.
   */
  public static final class CrashFileHandler implements Thread.UncaughtExceptionHandler {
    /**
     * This context supplies the files directory at crash time.
     */
    public final Context ctx;
    public final Thread.UncaughtExceptionHandler prev;

    public CrashFileHandler(Context ctx, Thread.UncaughtExceptionHandler prev) {
      this.ctx = ctx;
      this.prev = prev;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
      try {
        java.io.StringWriter sw = new java.io.StringWriter();
        java.io.PrintWriter pw = new java.io.PrintWriter(sw);
        // The "thread=" first line matches one of the filters reportPastExits uses when condensing
        // the trace.
        pw.println("thread=" + t.getName());
        e.printStackTrace(pw);
        pw.flush();
        // Passing false overwrites the file, so only the most recent crash trace survives until
        // the next launch reads it.
        try (java.io.FileWriter fw = new java.io.FileWriter(new java.io.File(ctx.getFilesDir(), "gravity_crash.txt"),
          false)) {
          fw.write(sw.toString());
        }
      } catch (Throwable ignored) {}
      // The previous handler still runs after the file is written; when prev is null, nothing
      // further happens here.
      if (prev != null) prev.uncaughtException(t, e);
    }
  }
}

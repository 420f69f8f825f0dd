package dev.peldenex.gravity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Collects static device facts (device, WebView engine, install source, emulator) into one JSON
 * object for crash reports. Every fact is guarded on its own; a missing fact omits its key.
 */
public final class DeviceFacts {

  /** Prefs file holding the per-install device id. */
  static final String FACTS_PREFS = "gravity_device_facts";
  /**
   * The same prefs file and key that CrashReporter reads for the top-level "device_id".
   */
  private static final String KEY_DEVICE_ID = "device_id";

  /** Trimmed value clamped to max chars; null when null or blank. */
  public static String truncate(int max, String value) {
    if (value == null) return null;
    String v = value.trim();
    if (v.isEmpty()) return null;
    // For example, truncate(5, "  abcdefg ") gives "abcde", and truncate(5, "   ") gives null.
    return v.length() > max ? v.substring(0, max) : v;
  }

  /* installer package name — API 30+ getInstallSourceInfo, older getInstallerPackageName */
  @SuppressWarnings("deprecation")
  public static String getInstallerPackage(Context ctx) {
    try {
      PackageManager pm = ctx.getPackageManager();
      String pkg = ctx.getPackageName();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        android.content.pm.InstallSourceInfo info = pm.getInstallSourceInfo(pkg);
        // On API 30+ the deprecated getInstallerPackageName is not called. Any failure, such as an
        // unknown package, yields null.
        return info.getInstallingPackageName();
      }
      return pm.getInstallerPackageName(pkg);
    } catch (Throwable ignored) {
      return null;
    }
  }

  /** Emulator check from build fingerprint, hardware and model strings. */
  public static boolean isEmulator() {
    // Locale.ROOT keeps the lowercase comparisons independent of the device's default locale.
    String fp = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT.toLowerCase(Locale.ROOT);
    String hw = Build.HARDWARE == null ? "" : Build.HARDWARE.toLowerCase(Locale.ROOT);
    String product = Build.MODEL == null ? "" : Build.MODEL.toLowerCase(Locale.ROOT);
    // True when any single pattern matches; null Build fields count as empty strings.
    return (
      fp.startsWith("generic") ||
      fp.startsWith("unknown") ||
      fp.contains("emulator") ||
      hw.contains("goldfish") ||
      hw.contains("ranchu") ||
      hw.contains("cutf") ||
      hw.contains("vbox") ||
      hw.contains("nox") ||
      product.contains("google_sdk") ||
      product.contains("emulator") ||
      product.contains("android sdk built for") ||
      product.startsWith("sdk_gphone") ||
      product.startsWith("sdk_google") ||
      product.equals("sdk")
    );
  }

  /**
   * Puts the value unless it is null.
   */
  public static void putIfPresent(String key, String value, JSONObject obj) {
    if (value == null) return;
    try {
      obj.put(key, value);
    } catch (Throwable ignored) {}
  }

  /**
   * Collects all facts; each one is guarded on its own.
   */
  public static JSONObject collectDeviceFacts(Context rawCtx) {
    JSONObject facts = new JSONObject();
    Context ctx = rawCtx;
    try {
      // The application context is preferred when it exists; otherwise the given context is used
      // as is.
      Context appCtx = rawCtx.getApplicationContext();
      if (appCtx != null) ctx = appCtx;
    } catch (Throwable ignored) {}

    // — per-install id, read from prefs when present
    String deviceId = null;
    try {
      String stored = ctx.getSharedPreferences(FACTS_PREFS, Context.MODE_PRIVATE).getString(KEY_DEVICE_ID, null);
      if (stored != null && !stored.isEmpty()) deviceId = stored;
    } catch (Throwable ignored) {}
    putIfPresent("device_id", truncate(64, deviceId), facts);

    // — static build fields
    try {
      putIfPresent("manufacturer", truncate(64, Build.MANUFACTURER), facts);
    } catch (Throwable ignored) {}
    try {
      putIfPresent("brand", truncate(64, Build.BRAND), facts);
    } catch (Throwable ignored) {}
    try {
      putIfPresent("model", truncate(96, Build.MODEL), facts);
    } catch (Throwable ignored) {}

    putIfPresent("os", "android", facts);
    try {
      putIfPresent("os_version", truncate(32, Build.VERSION.RELEASE), facts);
    } catch (Throwable ignored) {}
    try {
      facts.put("sdk_int", Build.VERSION.SDK_INT);
    } catch (Throwable ignored) {}
    try {
      String[] abis = Build.SUPPORTED_ABIS;
      if (abis != null && abis.length > 0) putIfPresent("abi", truncate(32, abis[0]), facts);
    } catch (Throwable ignored) {}

    // ram_mb — total physical RAM.
    try {
      android.app.ActivityManager am = (android.app.ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
      if (am != null) {
        android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // For example, 4294967296 bytes / 1048576 gives 4096. An unknown total of 0 leaves the key
        // out.
        if (mi.totalMem > 0) facts.put("ram_mb", (int) (mi.totalMem / (1024L * 1024L)));
      }
    } catch (Throwable ignored) {}

    // screen — resolution and density ("1080x2340@2.625").
    try {
      android.util.DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
      // A zero width means no usable metrics, so "screen" is left out.
      if (dm != null && dm.widthPixels > 0) {
        putIfPresent("screen", truncate(32, formatScreen(dm.widthPixels, dm.heightPixels, dm.density)), facts);
      }
    } catch (Throwable ignored) {}

    // locale — BCP-47 tag ("ko-KR").
    try {
      putIfPresent("locale", truncate(16, Locale.getDefault().toLanguageTag()), facts);
    } catch (Throwable ignored) {}

    // — WebView engine (API 26+)
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        PackageInfo wv = WebView.getCurrentWebViewPackage();
        if (wv != null) {
          putIfPresent("webview_pkg", truncate(64, wv.packageName), facts);
          putIfPresent("webview_ver", truncate(32, wv.versionName), facts);
        }
      }
    } catch (Throwable ignored) {}

    // — install source: Play Store, debuggable build, or sideloaded.
    try {
      String installer = getInstallerPackage(ctx);
      boolean debuggable;
      try {
        android.content.pm.ApplicationInfo ai = ctx.getApplicationInfo();
        debuggable = ai != null && (ai.flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
      } catch (Throwable ignored) {
        debuggable = false;
      }
      String source;
      // The Play installer outranks a debuggable flag. A null installer on a non-debuggable build
      // counts as "sideload".
      if ("com.android.vending".equals(installer)) source = "play";
      else if (debuggable) source = "dev";
      else source = "sideload";
      putIfPresent("install_source", source, facts);
    } catch (Throwable ignored) {}

    // is_virtual — emulator check.
    try {
      boolean virtual = isEmulator();
      // Always written unless the put itself throws, so the key is normally present as true or
      // false.
      facts.put("is_virtual", virtual);
    } catch (Throwable ignored) {}

    return facts;
  }

  /** "1080x2340@2.625" — a trailing ".0" of the density is dropped ("…@3"). */
  public static String formatScreen(int widthPx, int heightPx, float density) {
    // For example, density 3.0f gives "3.0", then "3", so 1440x3120 becomes "1440x3120@3". 2.625f
    // stays "2.625".
    String d = String.valueOf(density);
    if (d.endsWith(".0")) d = d.substring(0, d.length() - 2);
    return widthPx + "x" + heightPx + "@" + d;
  }
}

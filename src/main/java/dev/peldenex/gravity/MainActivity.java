package dev.peldenex.gravity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.view.ViewCompat;

import com.getcapacitor.BridgeActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

import app.call.EngineConfigOrProfileTask;
import app.call.PendingCallStore;
import app.call.RingDiagnostics;

/**
 * Android host shell.
 */
public class MainActivity extends BridgeActivity {

    public static final HashSet<String> trustedHosts = new HashSet<>(Arrays.asList(
        "primary.example", "mirror.example"));

    /** Activity 是否在前台,由 onResume / onPause 维护。 */
    public static volatile boolean resumed = false;

    public static volatile long launchTimestamp = 0;

    /** 锁屏来电拉起后,窗口首次拿到焦点时补一条诊断;只标记一次。 */
    public boolean pendingFocusLog = false;

    /**
     * True while super.onCreate runs: Capacitor's BridgeActivity.load() passes the launch intent
     * to onNewIntent there, and onCreate handles that intent itself afterwards.
     */
    private boolean creating = false;

    /**
     * Both switches move together, so passing false also undoes turn-screen-on. API 27+ uses the
     * Activity methods, and older versions add or clear the equivalent window flags.
     */
    public static void setShowOverLockScreen(Activity activity, boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(show);
            activity.setTurnScreenOn(show);
        } else {
            android.view.Window w = activity.getWindow();
            if (show) {
                w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            } else {
                w.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        }
    }

    /** 处理 intent 中的锁屏来电标志(callLock):允许锁屏显示并点亮屏幕、记录诊断;
     *  推送 URL 带 answer=1 且仍在锁屏时,请求解除锁屏。 */
    public final void handleLockIntent(Intent intent) {
        // Intents without callLock=true return here without touching the window, so an earlier
        // show-over-lock state is not cleared by a later plain intent.
        if (intent == null || !intent.getBooleanExtra("callLock", false)) return;
        setShowOverLockScreen(this, true);
        {
            // Diagnostic failures are swallowed so they cannot stop the keyguard dismissal below.
            try {
                KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                JSONObject pending = PendingCallStore.loadPending(this);
                String url = intent.getStringExtra("pushUrl");
                // Set before report is called, so a failure inside report still leaves the
                // one-shot focus diagnostic armed for onWindowFocusChanged.
                pendingFocusLog = true;
                // Each flag is written as 0 or 1. cold is 1 when there is no bridge or WebView at
                // call time, and answer is a plain substring test, so any push URL containing
                // answer=1 counts.
                RingDiagnostics.report(this, pending,
                        "main_activity launched cold=" + (getBridge() == null || getBridge().getWebView() == null ? 1 : 0)
                        + " keyguard=" + (km != null && km.isKeyguardLocked() ? 1 : 0)
                        + " interactive=" + (pm != null && pm.isInteractive() ? 1 : 0)
                        + " answer=" + (url != null && url.contains("answer=1") ? 1 : 0)
                        + " dt_ms=" + androidx.activity.RingDelay.millisSinceReceived(null, System.currentTimeMillis(), pending));
            } catch (Exception ignored) {}
        }
        // 带接听参数且仍在锁屏时,请求解除锁屏。
        String answerUrl = intent.getStringExtra("pushUrl");
        // requestDismissKeyguard needs API 26. Below that, an answer URL only gets the
        // show-when-locked flags set above.
        if (answerUrl != null && answerUrl.contains("answer=1") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                if (km != null && km.isKeyguardLocked()) {
                    // The callback is null, so whether the dismissal succeeds or is cancelled is
                    // not observed.
                    km.requestDismissKeyguard(this, null);
                }
            } catch (Exception ignored) {}
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Static and volatile, so code on other threads can read foreground state without holding
        // the activity. The one flag is shared by every instance.
        resumed = true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Cleared before reporting, so only the first focus gain after a lock intent is logged.
        if (hasFocus && pendingFocusLog) {
            pendingFocusLog = false;
            JSONObject pending = PendingCallStore.loadPending(this);
            RingDiagnostics.report(this, pending,
                "main_activity focused dt_ms=" + androidx.activity.RingDelay.millisSinceReceived(null, System.currentTimeMillis(), pending));
        }
    }

    /** 在 super.onCreate 之前逐个注册插件。 */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // 记录本次是否从保存的实例状态恢复。
        LaunchInfoPlugin.restored = savedInstanceState != null;
        registerPlugin(LaunchInfoPlugin.class);
        registerPlugin(DeviceFactsPlugin.class);
        registerPlugin(SystemBarsPlugin.class);
        registerPlugin(PresenceLocationPlugin.class);
        registerPlugin(AppOptimizationPlugin.class);
        registerPlugin(PushBridgePlugin.class);
        registerPlugin(FileActionsPlugin.class);
        registerPlugin(SharePlugin.class);
        registerPlugin(MediaLibraryPlugin.class);
        registerPlugin(CallAudioPlugin.class);
        registerPlugin(NativeCallPlugin.class);
        registerPlugin(HapticsEnginePlugin.class);
        registerPlugin(SmsConsentPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(JPushBridgePlugin.class);
        registerPlugin(PhoneAuthPlugin.class);
        NotificationChannels.ensureChannels(getApplicationContext());
        // 安装未捕获异常处理器(已安装则跳过);崩溃报告放在后台线程。
        Context appCtx = getApplicationContext();
        Thread.UncaughtExceptionHandler prevUeh = Thread.getDefaultUncaughtExceptionHandler();
        // The instanceof check stops a recreated activity from wrapping a CrashFileHandler in
        // another one. The handler that was there before is passed to the new one.
        if (!(prevUeh instanceof CrashReporter.CrashFileHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(
                new CrashReporter.CrashFileHandler(appCtx, prevUeh));
        }
        // Both tasks start on new named threads each time onCreate runs, and they get the
        // application context rather than the activity.
        new Thread(new StartupRunnable(appCtx, 0), "gravity-crash-report").start();
        Context cfgCtx = getApplicationContext();
        new Thread(new EngineConfigOrProfileTask(cfgCtx, 0), "gravity-engine-config").start();
        dev.peldenex.gravity.call.CallEngine.getInstance().attach(getApplicationContext());
        dev.peldenex.gravity.call.OverlayPermission.handleIntent(this, getIntent());
        // Only brackets super.onCreate, where the launch intent is forwarded to onNewIntent and
        // must be ignored there.
        creating = true;
        super.onCreate(savedInstanceState);
        creating = false;
        // Must come after super.onCreate, because getBridge() only returns the bridge once it has
        // been built.
        getBridge().setWebViewClient(new GravityWebViewClient(this, getBridge()));
        // 给 WebView 的父视图挂 insets 监听,并请求重新分发 insets。
        View webView = getBridge().getWebView();
        // The insets listener goes on the parent only when the WebView exists and its parent is a
        // View; requestApplyInsets makes the new listener see current insets.
        if (webView != null && webView.getParent() instanceof View) {
            View parent = (View) webView.getParent();
            ViewCompat.setOnApplyWindowInsetsListener(parent, new cn.jpush.android.ab.SystemBarPadding());
            ViewCompat.requestApplyInsets(parent);
        }
        // 处理冷启动 intent 中的锁屏来电标志。
        handleLockIntent(getIntent());
        // 推送跳转 URL:无法立即投递给 Web 时暂存。
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            String pushUrl = launchIntent.getStringExtra("pushUrl");
            // A URL that cannot be delivered overwrites any earlier undelivered one, so only the
            // latest pending URL is kept.
            if (pushUrl != null && !PushBridgePlugin.deliverLaunchUrl(pushUrl)) {
                PushBridgePlugin.pendingLaunchUrl = pushUrl;
            }
        }
        // 缓存外部分享 intent。
        SharePlugin.captureShare(getApplicationContext(), getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The base class still receives the intent before this early return.
        if (creating) return;
        // The labelled block lets each check break out to the common handling below, so a rejected
        // or failed debug link still goes through lock, overlay, push and share handling.
        debugJs:
        {
            // 守门 #1：除非调试版，否则一律忽略。
            if (intent == null
                || (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) break debugJs;
            Uri data = intent.getData();
            // 守门 #2：精确的 scheme/host。
            if (data == null
                || !"gravity-debug".equals(data.getScheme())
                || !"js".equals(data.getHost())) break debugJs;
            String id = data.getQueryParameter("id");
            String b64 = data.getQueryParameter("c");
            // A missing id becomes "0" so the log lines stay tagged.
            if (id == null) id = "0";
            if (b64 == null) {
                Log.i("GravityDebug", "GVDBG " + id + " ERR no-code");
                break debugJs;
            }
            String js;
            try {
                // 守门 #3：用 URL-safe 解 base64;flags 11 = URL_SAFE | NO_WRAP | NO_PADDING。
                js = new String(Base64.decode(b64, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ex) {
                Log.i("GravityDebug", "GVDBG " + id + " ERR bad-base64");
                break debugJs;
            }
            // 在当前 Bridge 的 WebView 中执行 JS。
            WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
            if (wv == null) {
                Log.i("GravityDebug", "GVDBG " + id + " ERR no-webview");
                break debugJs;
            }
            // 包成 async 包装,结果或错误带 GVDBG 前缀打到控制台;经 post 在 UI 线程求值。
            String wrapped = "(async()=>{try{const r=await (async()=>{" + js
                + "})();console.log('GVDBG " + id
                + " '+JSON.stringify(r===undefined?null:r));}"
                + "catch(e){console.log('GVDBG " + id
                + " ERR '+String(e&&e.stack||e));}})();";
            // evaluateJavascript must run on the WebView's thread, so the call is queued with post
            // rather than made directly.
            wv.post(new Runnable() {
                @Override public void run() { wv.evaluateJavascript(wrapped, null); }
            });
        }
        // Unlike onCreate, lock handling runs here before the overlay-permission handling.
        handleLockIntent(intent);
        dev.peldenex.gravity.call.OverlayPermission.handleIntent(this, intent);
        if (intent != null) {
            String pushUrl = intent.getStringExtra("pushUrl");
            if (pushUrl != null && !PushBridgePlugin.deliverLaunchUrl(pushUrl)) {
                PushBridgePlugin.pendingLaunchUrl = pushUrl;
            }
        }
        SharePlugin.captureShare(getApplicationContext(), intent);
    }
}

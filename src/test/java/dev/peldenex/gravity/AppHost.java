/*
 * Drives the app under Robolectric as the platform and the page would. The constructor resets
 * process-wide statics, starts an AppServer and stores its address in the gravity_call_diag prefs,
 * and start then builds and resumes an activity. Plugin calls go in through the WebView's
 * androidBridge interface as Capacitor messages with numbered callback ids. Replies are read back
 * by recording every evaluateJavascript script and parsing the window.Capacitor.fromNative calls
 * among them. The waiting methods poll every 10 ms for up to 10 s and idle the main looper each
 * round. The service and permission helpers play the system's part.
 */
package dev.peldenex.gravity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import server.AppServer;

/**
 * Plays the Android host and the web page for tests and the host run: starts the app's activity
 * from the manifest with the server stand-in behind the app's URLs, calls plugins as the page does
 * through Capacitor's "androidBridge", and reads back what the app sends to the page.
 * Its two shadows are set for every test in robolectric.properties.
 */
public final class AppHost {

    /** Records every script the app evaluates in its WebView (plugin replies and events). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so every shadow instance records into one list. It is synchronized, and readers
         * lock it while iterating because scripts may be added meanwhile.
         */
        static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling super keeps the shadow's normal handling, so recording comes in addition to
            // it.
            super.evaluateJavascript(script, callback);
        }
    }

    /** The JVM has no service-worker support; Capacitor only sets a client on it. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    public final AppServer server;
    public final Context context = RuntimeEnvironment.getApplication();
    public ActivityController<? extends BridgeActivity> controller;
    /**
     * Counter behind callback ids cb1, cb2 and so on. It starts at zero for each host.
     */
    private int nextCallback;

    public AppHost() throws Exception {
        // Must run before anything touches the app, so no static state from an earlier test
        // carries into this one.
        freshProcess();
        server = new AppServer().start(0);
        // Clearing the shared list stops an earlier test's replies from matching this test's ids,
        // which restart at cb1.
        RecordingWebView.scripts.clear();
        // commit writes synchronously, so the base URL is stored before any activity reads the
        // prefs.
        context.getSharedPreferences("gravity_call_diag", Context.MODE_PRIVATE).edit()
                .putString("base", base()).commit();
        // Sets a current WebView package on the shadow, so code that looks up the installed
        // WebView finds one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /**
     * Robolectric keeps the app's static fields from test to test in one JVM, where Android would
     * start a new process: this clears the app's process-wide state.
     */
    static void freshProcess() throws Exception {
        // Each pair names a class and one of its static fields. Boolean fields are reset to false
        // and all others to null, so a listed field of another primitive type would make set
        // throw.
        String[][] fields = {
            {"dev.peldenex.gravity.call.CallEngine", "instance"},
            {"dev.peldenex.gravity.call.CallEngine", "startupDone"},
            {"dev.peldenex.gravity.call.CallEngine", "engineReady"},
            {"dev.peldenex.gravity.call.CallEngine", "cameraFpsLogged"},
            {"app.call.HardwareCodecs", "instance"},
            {"dev.peldenex.gravity.NotificationChannels", "appliedConfigKey"},
            {"dev.peldenex.gravity.NotificationChannels", "vendorChannelIds"},
            {"dev.peldenex.gravity.PushBridgePlugin", "pendingLaunchUrl"},
            {"dev.peldenex.gravity.SharePlugin", "pendingShare"},
            {"dev.peldenex.gravity.SharePlugin", "instance"},
            {"dev.peldenex.gravity.JPushBridgePlugin", "initialized"},
            {"dev.peldenex.gravity.CallNotifier", "ringTimeout"},
            {"dev.peldenex.gravity.call.CallEvent", "currentCallId"},
            {"dev.peldenex.gravity.call.CallEvent", "currentOutcome"},
            {"dev.peldenex.gravity.ScreenCastService", "pluginBridge"},
        };
        for (String[] f : fields) {
            java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
        // Final collections can't be nulled by the loop above, so they are emptied in place.
        dev.peldenex.gravity.call.CallEvent.listeners.clear();
        app.call.RingDiagnostics.attemptsByCall.clear();
        // FileProvider caches each authority's roots, which lie in each test's own data directory.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** The server stand-in's address, without a trailing slash, as the app's prefs and URLs take it. */
    public String base() {
        // Only one trailing slash is stripped, so a URL ending in a slash loses just that slash.
        return server.url("/").replaceAll("/$", "");
    }

    /** Starts the activity as the launcher does (or with the given intent) and resumes it. */
    public <T extends BridgeActivity> T start(Class<T> activity, Intent intent) {
        // With no intent the activity starts as the launcher would start it. setClass points
        // either intent at the given class. setup runs create, start, post-create, resume and
        // visible.
        if (intent == null) intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(activity, intent.setClass(context, activity)).setup();
        // Runs the main-looper work that startup posted before the activity is handed back.
        idle();
        return activity.cast(controller.get());
    }

    public BridgeActivity activity() {
        return controller.get();
    }

    /** Calls a plugin method as the web page does and waits for its reply: {success, data|error}. */
    public JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        String id = send(plugin, method, options);
        // A call that gets no reply within 10 s fails the test.
        JSONObject reply = await(id, 10000);
        if (reply == null) throw new AssertionError(plugin + "." + method + " did not settle");
        return reply;
    }

    /** Adds a page listener for a plugin event; {@link #events} returns what reached it. */
    public String listen(String plugin, String event) throws Exception {
        String id = send(plugin, "addListener", new JSONObject().put("eventName", event));
        // Plugin calls run in order on one thread: once this one settles, the listener is added.
        call("LaunchInfo", "getLaunch", new JSONObject());
        // Returns the listener's callback id, which events and awaitEvents filter on.
        return id;
    }

    /** Every message the app sent to the page for this callback id, in order. */
    public List<JSONObject> events(String callbackId) throws Exception {
        idle();
        List<JSONObject> found = new ArrayList<>();
        // A message without a data object adds a null entry.
        for (JSONObject m : messages()) if (callbackId.equals(m.optString("callbackId"))) found.add(m.optJSONObject("data"));
        return found;
    }

    /** Waits until a message for this callback id arrives (null after timeoutMs). */
    public JSONObject await(String callbackId, long timeoutMs) throws Exception {
        // Uses a wall-clock deadline. Every round scans all recorded messages from the start, so
        // the first message for the id wins, even one that arrived before this call.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            for (JSONObject m : messages()) if (callbackId.equals(m.optString("callbackId"))) return m;
            Thread.sleep(10);
        }
        return null;
    }

    /** Waits until at least n messages reached this listener; returns them. */
    public List<JSONObject> awaitEvents(String callbackId, int n) throws Exception {
        // All events are re-read each round, so n counts every message for the id since the
        // recording was cleared, not only those since this call.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            List<JSONObject> found = events(callbackId);
            if (found.size() >= n) return found;
        }
        throw new AssertionError("fewer than " + n + " events for " + callbackId);
    }

    /** Bodies of the requests the server stand-in received whose path and body contain both texts. */
    public List<String> received(String... texts) {
        List<String> found = new ArrayList<>();
        for (JSONObject r : server.received()) {
            // Path and body are joined with a space and every text must occur in that string, so a
            // text may match across the two. With no texts, every request matches.
            String s = r.optString("path") + " " + r.optString("body");
            boolean all = true;
            for (String t : texts) all &= s.contains(t);
            if (all) found.add(r.optString("body"));
        }
        return found;
    }

    /** Waits for a request the server stand-in received (see {@link #received}); returns its body. */
    public String awaitReceived(String... texts) throws Exception {
        // Returns the earliest matching body, even one the server received before this call.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            List<String> found = received(texts);
            if (!found.isEmpty()) return found.get(0);
        }
        throw new AssertionError("server received nothing with " + String.join(", ", texts));
    }

    /** Waits until the condition holds (at most 10 s), running what is due on the main looper meanwhile. */
    public void until(java.util.function.BooleanSupplier condition) throws Exception {
        // The condition is checked before the first idle, so a condition that already holds
        // returns at once. The deadline is checked only while the condition is false.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            idle();
        }
    }

    /** Scripts the app evaluated in its WebView that contain the text. */
    public List<String> scripts(String text) {
        idle();
        List<String> found = new ArrayList<>();
        synchronized (RecordingWebView.scripts) {
            for (String s : RecordingWebView.scripts) if (s.contains(text)) found.add(s);
        }
        return found;
    }

    public String send(String plugin, String method, JSONObject options) throws Exception {
        // Example: the third send on this host uses callbackId cb3.
        String id = "cb" + (++nextCallback);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", plugin).put("methodName", method).put("options", options);
        // Reaches the object Capacitor registered as androidBridge through the shadow, and calls
        // its postMessage by reflection with the serialized message, as the page's JavaScript
        // does.
        Object bridge = ((ShadowWebView) shadowOf(activity().getBridge().getWebView())).getJavascriptInterface("androidBridge");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message.toString());
        return id;
    }

    /**
     * Plays the system's permission dialog: waits for the app's next permission request, grants or
     * denies all it asks for, and returns the reply of the call that asked.
     */
    public JSONObject answerPermissions(String callbackId, boolean grant) throws Exception {
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(activity());
        // The request is made on the plugins' thread: wait until the activity has finished making it.
        java.lang.reflect.Field asking = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
        asking.setAccessible(true);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = null;
        // Loops until there is a request, it is not the one answered last, and the activity still
        // has it open. The main looper is idled every round.
        for (long end = System.currentTimeMillis() + 10000; (request == null || request == answered || !asking.getBoolean(activity()))
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            request = shadow.getLastRequestedPermission();
        }
        if (request == null || request == answered || !asking.getBoolean(activity())) throw new AssertionError("no permission request");
        // Remembering the request stops a later call from answering the same request twice.
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        // 0 and -1 are PackageManager's granted and denied codes.
        java.util.Arrays.fill(results, grant ? 0 : -1);
        // Granting on the application shadow as well makes later permission checks pass, not only
        // this result.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Delivers the answer through the dispatch key the framework uses for permission results,
        // with names and results in the extras the activity reads.
        shadow.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        JSONObject reply = await(callbackId, 10000);
        if (reply == null) throw new AssertionError("no reply after the permission answer");
        return reply;
    }

    /**
     * The request answered most recently. Compared by identity in answerPermissions.
     */
    private org.robolectric.shadows.ShadowActivity.PermissionsRequest answered;

    /** Waits for a plugin's consent prompt and answers it as the system's dialog does. */
    public void answerConsent(int resultCode, Intent data) throws Exception {
        org.robolectric.shadows.ShadowActivity a = shadowOf(activity());
        until(() -> a.peekNextStartedActivityForResult() != null);
        // The result is delivered for the intent the plugin started, with the given code and data.
        a.receiveResult(a.getNextStartedActivityForResult().intent, resultCode, data);
        idle();
    }

    /** Delivers a new intent to the running activity, as the system does for singleTask. */
    public void newIntent(Intent intent) {
        // onNewIntent runs on the running activity, and idle then runs whatever it posted.
        controller.newIntent(intent);
        idle();
    }

    /**
     * Plays the system's part for services: starts (onCreate, onStartCommand) each service the app
     * asked to start since the last call, and destroys each it asked to stop or that stopped itself.
     */
    public void deliverServices() {
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Services that stopped themselves since the last call are destroyed first, so a new start
        // below builds a fresh instance.
        destroySelfStopped();
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            try {
                Class<? extends android.app.Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(android.app.Service.class);
                org.robolectric.android.controller.ServiceController<? extends android.app.Service> c = services.get(cls);
                // Each class is created once and kept. Later starts of the same class only run
                // onStartCommand again.
                if (c == null) services.put(cls, c = Robolectric.buildService(cls, i).create());
                // startId counts up across all services of this host, beginning at 1.
                c.withIntent(i).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        for (Intent i; (i = app.getNextStoppedService()) != null; ) {
            for (java.util.Iterator<Class<?>> k = services.keySet().iterator(); k.hasNext(); ) {
                Class<?> cls = k.next();
                // A stop request destroys and forgets every tracked service whose class name
                // matches the stopped intent's component.
                if (cls.getName().equals(i.getComponent().getClassName())) { services.get(cls).destroy(); k.remove(); }
            }
        }
        // Checked again because an onStartCommand above may have stopped its own service.
        destroySelfStopped();
        idle();
    }

    private void destroySelfStopped() {
        for (java.util.Iterator<org.robolectric.android.controller.ServiceController<? extends android.app.Service>> k = services.values().iterator(); k.hasNext(); ) {
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> c = k.next();
            // isStoppedBySelf is set once the service has called stopSelf.
            if (shadowOf(c.get()).isStoppedBySelf()) { c.destroy(); k.remove(); }
        }
    }

    /** The running service of this class that {@link #deliverServices} started (null if none). */
    public <T extends android.app.Service> T service(Class<T> cls) {
        // Looks only in the map deliverServices fills, so a service that was destroyed returns
        // null.
        return services.containsKey(cls) ? cls.cast(services.get(cls).get()) : null;
    }

    /**
     * Keyed by service class, so each class has at most one tracked instance.
     */
    private final java.util.Map<Class<?>, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services = new java.util.HashMap<>();
    private int startId;

    /** Runs what is due on the main looper. */
    public void idle() {
        // Only the main looper is run here. The waiting methods sleep between idles so work on
        // other threads can progress.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<JSONObject> messages() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        synchronized (RecordingWebView.scripts) {
            for (String s : RecordingWebView.scripts) {
                if (s.startsWith("window.Capacitor.fromNative(")) {
                    // Only scripts shaped as window.Capacitor.fromNative(json) count. The prefix
                    // and the last character are cut off and the rest is parsed as one message, so
                    // a malformed one throws.
                    out.add(new JSONObject(s.substring("window.Capacitor.fromNative(".length(), s.length() - 1)));
                }
            }
        }
        return out;
    }

    public void stop() throws Exception {
        // The activity goes through pause, stop and destroy before the server stops.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }
}

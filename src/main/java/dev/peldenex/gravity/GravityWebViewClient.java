/*
 * Handles WebView renderer loss for the Capacitor bridge. It reports the renderer's priority at
 * exit and whether it crashed, lets the bridge's handler run, and then rebuilds the activity.
 */
package dev.peldenex.gravity;

import android.app.Activity;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * The bridge's WebViewClient: a gone renderer is reported and the activity recreated, so the
 * process is not killed with it.
 */
public class GravityWebViewClient extends BridgeWebViewClient {
    public final Activity activity;

    public GravityWebViewClient(Activity activity, Bridge bridge) {
        super(bridge);
        this.activity = activity;
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        CrashReporter.onRendererGone(activity, detail.rendererPriorityAtExit(), detail.didCrash());
        super.onRenderProcessGone(view, detail);
        // The dead WebView can't be used again: a recreated activity builds a new bridge and
        // WebView (and LaunchInfo reports restored).
        activity.recreate();
        // Returning true tells WebView the app handled the loss; a false return lets the system
        // kill the app process.
        return true;
    }
}

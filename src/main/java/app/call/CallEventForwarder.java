/*
 * Receives a JSON result from the call engine and hands it to the ringing activity on its UI
 * thread.
 */
package app.call;

import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.IncomingCallActivity;

import org.json.JSONObject;

public final class CallEventForwarder implements CallEngine.JsonResultListener {
    public final IncomingCallActivity ring;
    public final CallEngine engine;

    public CallEventForwarder(IncomingCallActivity ring, CallEngine engine) {
        this.ring = ring;
        this.engine = engine;
    }

    @Override
    public final void onResult(JSONObject result) {
        // The result arrives on whatever thread the engine uses, so the work is posted with
        // runOnUiThread before it touches the activity.
        this.ring.runOnUiThread(new org.webrtc.RingPreviewRunnable(this.ring, this.engine, result, 1));
    }
}

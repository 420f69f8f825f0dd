package app.call;

import dev.peldenex.gravity.call.CallEngine;
import dev.peldenex.gravity.call.IncomingCallActivity;

import org.json.JSONObject;

public final class CallEventForwarder implements CallEngine.JsonResultListener {
    public final IncomingCallActivity ring;
    public final CallEngine enginez;

    public CallEventForwarder(IncomingCallActivity ring, CallEngine enginez) {
        this.ring = ring;
        this.enginez = enginez;
    }

    /**
     * Hands the result to the activity's UI thread; nothing else is done on the calling thread.
     */
    @Override
    public final void onResult(JSONObject result) {
        int i = IncomingCallActivity.DEFAULT_STATE;
        this.ring.runOnUiThread(new org.webrtc.RingPreviewRunnable(this.ring, this.enginez, result, 1));
    }
}

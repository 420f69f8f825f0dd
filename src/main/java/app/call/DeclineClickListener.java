/*
 * Handles a tap on the decline button. The first tap marks the call answered and broadcasts the
 * call id and decline fields to CallDeclineReceiver. It then reports and records the decline and
 * closes the activity.
 */
package app.call;

import android.content.Intent;
import android.view.View;

import dev.peldenex.gravity.CallDeclineReceiver;
import dev.peldenex.gravity.call.CallEvent;
import dev.peldenex.gravity.call.IncomingCallActivity;

public final class DeclineClickListener implements View.OnClickListener {
    public final IncomingCallActivity activity;

    public DeclineClickListener( IncomingCallActivity incomingCallActivity) {
        this.activity = incomingCallActivity;
    }

    @Override
    public void onClick(View view) {
        IncomingCallActivity incomingCallActivity = this.activity;
        // The answered flag is shared with AnswerClickListener, so only the first tap on either
        // button takes effect.
        if (!incomingCallActivity.answered) {
            incomingCallActivity.answered = true;
            Intent intent = new Intent(incomingCallActivity, CallDeclineReceiver.class);
            intent.putExtra("callId", incomingCallActivity.callId);
            // optString with a null fallback means a missing "decline" or "decline_url" field
            // travels as a null extra.
            intent.putExtra("decline", incomingCallActivity.callData.optString("decline", null));
            intent.putExtra("declineUrl", incomingCallActivity.callData.optString("decline_url", null));
            incomingCallActivity.sendBroadcast(intent);
            RingDiagnostics.report(incomingCallActivity, incomingCallActivity.callData, "declined_from=activity");
            CallEvent.record(incomingCallActivity.callId, CallEvent.CallOutcome.DECLINED);
            // The activity closes only after the broadcast is sent, so the receiver gets the call
            // id before the screen goes away.
            incomingCallActivity.finish();
        }
    }
}

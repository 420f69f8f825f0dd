package dev.peldenex.gravity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dev.peldenex.gravity.call.CallEvent;

import app.call.PendingCallStore;

/**
 * Declines an incoming call from the ring notification without opening the
 * app: clears the ring and the saved call, then, when the decline extras are
 * present, hands them to a background task.
 */
public class CallDeclineReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        CallNotifier.cancelRingWithReason(context, intent.getStringExtra("callId"), CallEvent.CallOutcome.DECLINED);
        PendingCallStore.clearPending(context, intent.getStringExtra("callId"));
        String token = intent.getStringExtra("decline"),
            declineUrl = intent.getStringExtra("declineUrl");
        // Both decline extras are required; without them only the ring and the saved call are
        // cleared.
        if (token != null && declineUrl != null) {
            // goAsync keeps the broadcast open after onReceive returns; pendingResult is handed to
            // the task to finish it.
            PendingResult pendingResult = goAsync();
            new Thread(new CallDeclineTask(declineUrl, token, pendingResult, 0)).start();
        }
    }
}

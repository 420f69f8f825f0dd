/*
 * Handles a tap on the incoming-call answer button. The first tap marks the call answered and
 * builds a single-top, new-task intent that opens MainActivity on the call's push URL. It then
 * passes that intent through the overlay check, reports and records the answer, and cancels the
 * ring. Finally it launches the intent, either at once or after the lock screen is dismissed.
 */
package app.call;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import dev.peldenex.gravity.CallNotifier;
import dev.peldenex.gravity.MainActivity;
import dev.peldenex.gravity.call.CallDecisionPolicy;
import dev.peldenex.gravity.call.CallEvent;
import dev.peldenex.gravity.call.IncomingCallActivity;
import dev.peldenex.gravity.call.OverlayPermission;

public final class AnswerClickListener implements View.OnClickListener {
    public final IncomingCallActivity activity;

    public AnswerClickListener( IncomingCallActivity incomingCallActivity) {
        this.activity = incomingCallActivity;
    }

    @Override
    public void onClick(View view) {
        IncomingCallActivity incomingCallActivity = this.activity;
        // The answered flag is shared with the decline listener, so a second tap on either button
        // does nothing.
        if (!incomingCallActivity.answered) {
            incomingCallActivity.answered = true;
            Intent intent = new Intent(incomingCallActivity, MainActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            // The push URL is derived from the call's "url" field, or from "/chat" when that field
            // is absent.
            intent.putExtra("pushUrl", CallDecisionPolicy.toPushUrl(incomingCallActivity.callData.optString("url", "/chat")));
            intent.putExtra("callLock", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The boolean returned by ensureOverlay is kept in endSent and reported as join=1 or
            // join=0.
            incomingCallActivity.endSent = OverlayPermission.ensureOverlay(incomingCallActivity, intent);
            boolean joined = incomingCallActivity.endSent;
            RingDiagnostics.report(incomingCallActivity, incomingCallActivity.callData, "answered_from=activity join=" + (joined ? 1 : 0));
            CallEvent.record(incomingCallActivity.callId, CallEvent.CallOutcome.ANSWERED);
            CallNotifier.cancelRing(incomingCallActivity, incomingCallActivity.callId);
            // The launch is wrapped so the same action can run now or be handed to the keyguard
            // dismiss callback.
            launch.LaunchAction launchActivity = new launch.LaunchAction(incomingCallActivity, 1, intent);
            KeyguardManager keyguardManager = (KeyguardManager) incomingCallActivity.getSystemService(Context.KEYGUARD_SERVICE);
            // requestDismissKeyguard exists only from API 26 (O), so older devices launch
            // directly. Devices with no keyguard service or an unlocked screen also launch
            // directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || keyguardManager == null || !keyguardManager.isKeyguardLocked()) {
                launchActivity.run();
                return;
            }
            keyguardManager.requestDismissKeyguard(incomingCallActivity, new KeyguardDismissListener(launchActivity));
        }
    }
}

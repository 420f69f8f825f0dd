/*
 * Marks the given activity to turn the screen on when shown.
 */
package app.call;

import dev.peldenex.gravity.call.IncomingCallActivity;

public final class CallScreenWaker {
    public static void wakeScreen(IncomingCallActivity activity) {
        activity.setTurnScreenOn(true);
    }
}

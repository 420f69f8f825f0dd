/*
 * Makes the given IncomingCallActivity show over the lock screen by calling
 * setShowWhenLocked(true).
 */
package app.call;

import dev.peldenex.gravity.call.IncomingCallActivity;

public final class LockScreenHelper {
    public static void showOverLockScreen(IncomingCallActivity activity) {
        activity.setShowWhenLocked(true);
    }
}

/*
 * Starts the intent from the given activity and then finishes that activity. The launch is sent
 * before the finish, and run does not read kind.
 */
package launch;

import android.app.Activity;
import android.content.Intent;

/** Kind 1: opens the given intent from the activity, then closes the activity. */
public final class LaunchAction implements Runnable {
    public final Activity activity;
    public final int kind;
    public final Intent intent;

    public LaunchAction(Activity activity, int kind, Intent intent) {
        this.activity = activity;
        this.kind = kind;
        this.intent = intent;
    }

    @Override
    public final void run() {
        activity.startActivity(intent);
        activity.finish();
    }
}

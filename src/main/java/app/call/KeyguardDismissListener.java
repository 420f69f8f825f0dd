package app.call;

import android.app.KeyguardManager;

import launch.LaunchAction;

/** Runs the given action whenever the keyguard dismissal ends, whatever the outcome. */
public final class KeyguardDismissListener extends KeyguardManager.KeyguardDismissCallback {

    public final LaunchAction onDismiss;

    public KeyguardDismissListener(LaunchAction afterDismiss) {
        onDismiss = afterDismiss;
    }

    @Override
    public void onDismissSucceeded() { onDismiss.run(); }

    /**
     * A cancelled or failed dismissal runs the same action as success, so the action cannot tell
     * the outcomes apart.
     */
    @Override
    public void onDismissCancelled() { onDismiss.run(); }

    @Override
    public void onDismissError() { onDismiss.run(); }
}

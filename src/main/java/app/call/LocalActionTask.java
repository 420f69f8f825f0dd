package app.call;

import dev.peldenex.gravity.call.CallEngine;

public final class LocalActionTask implements Runnable {
    public final int action;
    public final CallEngine session;

    public LocalActionTask(CallEngine session, int action) {
        this.action = action;
        this.session = session;
    }

    @Override
    public final void run() {
        // Action 0 stops screen share as "local". Action 1 posts a state notification to
        // backgroundQueue. Any other value updates the camera.
        switch (this.action) {
            case 0:
                this.session.stopScreenShare("local");
                break;

            case 1:
                this.session.backgroundQueue.post(new NotifyStateTask(this.session, 1));
                break;

            default:
                this.session.updateCamera();
                break;
        }
    }
}

/*
 * Runs one local call action chosen by an integer code. 0 stops a locally started screen share, 1
 * posts a NotifyStateTask of kind 1 to the engine's backgroundQueue, and every other value
 * refreshes the camera through updateCamera.
 */
package app.call;

import dev.peldenex.gravity.call.CallEngine;

public final class LocalActionTask implements Runnable {
    public final int action;
    public final CallEngine engine;

    public LocalActionTask(CallEngine engine, int action) {
        this.action = action;
        this.engine = engine;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.engine.stopScreenShare("local");
                break;

            case 1:
                this.engine.backgroundQueue.post(new NotifyStateTask(this.engine, 1));
                break;

            default:
                this.engine.updateCamera();
                break;
        }
    }
}

/*
 * Hangs up from the engine's worker: with a session, session.hangUp gets the reason, and otherwise
 * engine.endCall does. The session is read when the task runs, so a session set after posting is
 * still used.
 */
package tasks;

import dev.peldenex.gravity.call.CallEngine;

/**
 * Worker, kind 1: local hang-up. A session sends call_leave and ends the call; without one the
 * call is ended directly.
 */
public final class CallStopAction implements Runnable {
    public final CallEngine engine;
    public final int kind;
    public final String reason;

    public CallStopAction(CallEngine engine, int kind, String reason) {
        this.engine = engine;
        this.kind = kind;
        this.reason = reason;
    }

    @Override
    public final void run() {
        if (engine.session != null) {
            engine.session.hangUp(reason);
        } else {
            engine.endCall(reason);
        }
    }
}

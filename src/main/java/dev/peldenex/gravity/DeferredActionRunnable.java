/*
 * Moves work onto the engine's backgroundQueue: run casts target to CallEngine and posts a new
 * ActionTask(engine, 0) there. That task therefore runs on the queue, not on the calling thread. A
 * target that is not a CallEngine makes run throw ClassCastException.
 */
package dev.peldenex.gravity;

import app.call.ActionTask;

import dev.peldenex.gravity.call.CallEngine;

/**
 * Kind 4: after the media re-applied its audio route (on whatever thread saw the device change),
 * the engine logs the route and publishes state on its worker.
 */
public final class DeferredActionRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public DeferredActionRunnable(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        CallEngine engine = (CallEngine) target;
        engine.backgroundQueue.post(new ActionTask(engine, 0));
    }
}

/*
 * Holds the ring and call ToneGenerators and a released flag; CallActionRunnable kind 0 releases
 * and clears callTone.
 */
package app.call;

import android.media.ToneGenerator;

import threading.HandlerExecutor;

public final class ToneState {
    public final HandlerExecutor host;
    public boolean released = false;
    public ToneGenerator ringTone;
    public ToneGenerator callTone;

    public ToneState(HandlerExecutor host) {
        this.host = host;
    }
}

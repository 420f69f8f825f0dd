package app.call;

import android.media.ToneGenerator;

import handler.HandlerQueue;

/**
 * Holds tone generators; kind 0 of CallActionRunnable releases callTone and nulls it.
 */
public final class ToneState {
    public final HandlerQueue host;
    public boolean released = false;
    public ToneGenerator ringTone;
    public ToneGenerator callTone;

    public ToneState(HandlerQueue host) {
        this.host = host;
    }
}

/*
 * Adapts a raw Consumer to WebRtcMediaController: each accepted object is cast to String and
 * passed to emitDiag, so non-String values throw ClassCastException.
 */
package app.call;

import java.util.function.Consumer;

import dev.peldenex.gravity.call.WebRtcMediaController;

public final class CallMessageConsumer implements Consumer {
    public final WebRtcMediaController handler;

    public CallMessageConsumer(WebRtcMediaController handler) {
        this.handler = handler;
    }

    @Override
    public final void accept(Object line) {
        handler.emitDiag((String) line);
    }
}

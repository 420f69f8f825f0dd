/*
 * Adapts CallEngine.logEvent to a Consumer: each event must be a String, and it is logged with a
 * null second argument.
 */
package app.call;

import java.util.function.Consumer;

import dev.peldenex.gravity.call.CallEngine;

public final class CallLogConsumer implements Consumer {
    public final CallEngine call;

    public CallLogConsumer(CallEngine call) {
        this.call = call;
    }

    @Override
    public final void accept(Object event) {
        String eventText = (String) event;
        call.logEvent(eventText, null);
    }
}

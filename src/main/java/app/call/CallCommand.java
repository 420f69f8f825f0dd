/*
 * Holds a command kind, the CallEngine it targets and an enabled flag in final fields, with no
 * behavior of its own.
 */
package app.call;

import dev.peldenex.gravity.call.CallEngine;

public final class CallCommand {
    public final int kind;
    public final CallEngine session;
    public final boolean enabled;

    public CallCommand(final int kind, final CallEngine session, final boolean enabled) {
        this.kind = kind;
        this.session = session;
        this.enabled = enabled;
    }
}

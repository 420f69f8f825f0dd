/*
 * Immutable record of a network and the names of its transports. The constructor copies the given
 * set into an unmodifiable, insertion-ordered view, a null set becomes empty, and valid is always
 * true.
 */
package app.call;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class NetworkSnapshot {
    public final boolean valid;
    public final Set<String> transports;
    public final Object network;

    public NetworkSnapshot(Object network, Set transports) {
        this.network = network;
        this.transports = transports == null ? Collections.EMPTY_SET : Collections.unmodifiableSet(new LinkedHashSet(transports));
        this.valid = true;
    }
}

package app.call;

import java.util.HashMap;

/**
 * Three untyped lookup maps, created empty and never reassigned.
 */
public final class CallMaps {
    public final HashMap byId = new HashMap();
    public final HashMap byName = new HashMap();
    public final HashMap byTag = new HashMap();
}

/*
 * Groups three raw HashMaps as public final fields that callers fill and read directly.
 */
package app.call;

import java.util.HashMap;

/**
 * Three untyped lookup maps, created empty and never reassigned.
 */
public final class TileBindStats {
    public final HashMap bound = new HashMap();
    public final HashMap missingSince = new HashMap();
    public final HashMap lastLogged = new HashMap();
}

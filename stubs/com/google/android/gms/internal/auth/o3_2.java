// Stand-in for protobuf-lite's LazyStringList under its R8 name.
package com.google.android.gms.internal.auth;

import java.util.List;

public interface o3_2 {
    /** An unmodifiable view of this list. */
    o3_2 zze();

    /** The underlying elements. */
    List s();
}

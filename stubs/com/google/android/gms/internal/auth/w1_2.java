// Stand-in for phenotype's FlagsContext (auth-base) under its R8 name.
package com.google.android.gms.internal.auth;

import android.content.Context;

public abstract class w1_2 {
    public abstract Context a();

    /** The supplier of hermetic file overrides, or null. */
    public abstract c2_2 b();
}

// Stand-in for phenotype's FlagsContext (auth-base): the context and hermetic file overrides.
package com.google.android.gms.internal.auth;

import android.content.Context;

public abstract class FlagsContext {
    public abstract Context a();

    /** The supplier of hermetic file overrides, or null. */
    public abstract c2_2 b();
}

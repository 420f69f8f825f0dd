// Stand-in for Play services' Api (com.google.android.gms.common.api.Api) and its nested types,
// under the R8 names the decompiled gms.internal.auth fragments use.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

/** An API of Play services: its name, the builder of its client and the key of that client. */
public final class a_2 {
    public final String a;
    public final a_3 b;
    public final g c;

    public a_2(String name, a_3 clientBuilder, g clientKey) {
        this.a = name;
        this.b = clientBuilder;
        this.c = clientKey;
    }

    /** Builds the client of an API. */
    public abstract static class a_3 {
        public abstract f_2 buildClient(Context context, Looper looper,
                com.google.android.gms.common.internal.c_2 clientSettings, Object options,
                com.google.android.gms.common.api.internal.d_2 callbacks,
                com.google.android.gms.common.api.internal.j_2 listener);
    }

    /** Any client an API call runs on. */
    public interface b_2 {}

    /** The options an API is used with. */
    public interface d_2 {}

    /** The client of an API. */
    public interface f_2 extends b_2 {}

    /** The key an API's client is found by. */
    public static final class g {}
}

/*
 * Supplies the client object for an API connection: buildClient passes its context, looper, client
 * settings and the two callback arguments through to a new x5_2.
 */
package com.google.android.gms.internal.auth;

import android.content.Context;
import android.os.Looper;

public final class GoogleAuthServiceClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {

    @Override
    public final com.google.android.gms.common.api.a_2.f_2 buildClient(Context context, Looper looper, com.google.android.gms.common.internal.c_2 clientSettings, Object options, com.google.android.gms.common.api.internal.d_2 callbacks, com.google.android.gms.common.api.internal.j_2 listener) {
        // Every client built here is an x5_2 created with the fixed value 224 and the given
        // settings and callbacks.
        return new x5_2(context, looper, 224, clientSettings, callbacks, listener);
    }
}

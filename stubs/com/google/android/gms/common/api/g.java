// Stand-in for Play services' GoogleApi (com.google.android.gms.common.api.GoogleApi) under its R8
// name. Play services cannot be bound here, so an API object is only made, never connected.
package com.google.android.gms.common.api;

import android.content.Context;

/** The entry point of one Play services API. */
public abstract class g {
    public g(Context context, com.google.android.gms.common.api.a_2 api,
            com.google.android.gms.common.api.a_2.d_2 options, a_2 settings) {}

    /** Stand-in for GoogleApi.Settings. */
    public static final class a_2 {}
}

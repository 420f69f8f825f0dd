// Stand-in for the Google auth service's GmsClient (auth-base) under its R8 name.
package com.google.android.gms.internal.auth;

import android.content.Context;
import android.os.Looper;

public final class x5_2 extends g0_2 implements com.google.android.gms.common.api.a_2.f_2 {
    public x5_2(Context context, Looper looper, int serviceId,
            com.google.android.gms.common.internal.c_2 clientSettings,
            com.google.android.gms.common.api.internal.d_2 callbacks,
            com.google.android.gms.common.api.internal.j_2 listener) {}
}

/*
 * Binder proxy that hands its IBinder and interface string straight to a_2.
 */
package com.google.android.gms.internal.auth;

import android.os.IBinder;

public final class c6_2 extends a_2 {
    public c6_2(IBinder iBinder, String str) {
        super(iBinder, str);
    }
}

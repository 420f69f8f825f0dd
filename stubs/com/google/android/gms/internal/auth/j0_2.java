// Stand-in for a Play services service proxy (auth-base) under its R8 name.
package com.google.android.gms.internal.auth;

import android.os.IBinder;

public class j0_2 extends a_2 {
    public j0_2(IBinder remote, String descriptor) {
        super(remote, descriptor);
    }
}

// Stand-in for Play services' BaseProxy (auth-base) under its R8 name: the client side of a binder
// interface, which writes the interface token and sends a call. It hands on to the real class (zza).
package com.google.android.gms.internal.auth;

import android.os.IBinder;

public class a_2 extends zza {
    public a_2(IBinder remote, String descriptor) {
        super(remote, descriptor);
    }
}

// Stand-in for the IAuthCallbacks binder stub (auth-base) under its R8 name; it hands on to the
// real BaseStub (zzb).
package com.google.android.gms.internal.auth;

import com.google.android.gms.auth.api.proxy.ProxyResponse;

public abstract class h0_2 extends zzb {
    public h0_2(String descriptor) {
        super(descriptor);
    }

    public abstract void b(ProxyResponse proxyResponse);

    public abstract void c(String str);
}

// Stand-in for the IAuthCallbacks binder stub (auth-base) under its R8 name.
package com.google.android.gms.internal.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.auth.api.proxy.ProxyResponse;

public abstract class h0_2 extends Binder implements IInterface {
    public h0_2(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public abstract void b(ProxyResponse proxyResponse);

    public abstract void c(String str);
}

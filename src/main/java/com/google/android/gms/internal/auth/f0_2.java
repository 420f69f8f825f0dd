/*
 * Callback stub bound to the auth callbacks interface name. Both b and c throw
 * UnsupportedOperationException, so a subclass must override any reply it expects to receive.
 */
package com.google.android.gms.internal.auth;

import com.google.android.gms.auth.api.proxy.ProxyResponse;

public class f0_2 extends h0_2 {
    public f0_2() {
        super("com.google.android.gms.auth.api.internal.IAuthCallbacks");
    }

    @Override
    public void b(ProxyResponse proxyResponse) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void c(String str) {
        throw new UnsupportedOperationException();
    }
}

// Stand-in for a Play services Result of a status alone (auth-base) under its R8 name.
package com.google.android.gms.internal.auth;

import com.google.android.gms.common.api.Status;

public final class k_2 implements com.google.android.gms.common.api.m_2 {
    public final Status a;

    public k_2(Status status) {
        this.a = status;
    }
}

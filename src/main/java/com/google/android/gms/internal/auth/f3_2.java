/*
 * Abstract g3_2 subclass that implements d4_2 and carries a protected b3_2 field.
 */
package com.google.android.gms.internal.auth;

public abstract class f3_2 extends g3_2 implements d4_2 {
    protected b3_2 zzb;

    public f3_2() {
        int i = b3_2.c;
        throw null;
    }
}

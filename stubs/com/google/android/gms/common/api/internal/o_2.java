// Stand-in for a Play services interface of two no-argument callbacks under its R8 name; only
// app.gravity.GravityUtils implements it.
package com.google.android.gms.common.api.internal;

public interface o_2 {
    void a();

    void b();
}

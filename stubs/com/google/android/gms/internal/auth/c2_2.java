// Stand-in for the Supplier interface (auth-base, Guava's) under its R8 name.
package com.google.android.gms.internal.auth;

public interface c2_2 {
    /** Supplies a value. */
    Object D();
}

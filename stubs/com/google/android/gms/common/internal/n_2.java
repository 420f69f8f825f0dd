// Stand-in for Play services' Preconditions under its R8 name; it hands on to the real class.
package com.google.android.gms.common.internal;

public final class n_2 {
    /** Returns the reference, or throws NullPointerException when it is null. */
    public static <T> T g(T reference) {
        return Preconditions.checkNotNull(reference);
    }
}

// Stand-in for protobuf-lite's ByteString under its R8 name: immutable bytes, equal by content.
package com.google.android.gms.internal.auth;

import java.util.Arrays;

public abstract class t2_2 {
    /** The empty byte string. */
    public static final t2_2 b = new s2_2(new byte[0]);
    public final byte[] a;

    t2_2(byte[] bytes) {
        this.a = bytes;
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof t2_2 && Arrays.equals(this.a, ((t2_2) obj).a);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(this.a);
    }
}

// Stand-in for protobuf-lite's LiteralByteString under its R8 name.
package com.google.android.gms.internal.auth;

public final class s2_2 extends t2_2 {
    public s2_2(byte[] bytes) {
        super(bytes);
    }
}

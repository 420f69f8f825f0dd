// Stand-in for protobuf-lite's MessageLiteOrBuilder under its R8 name.
package com.google.android.gms.internal.auth;

public interface c4_2 {
    /** The default instance of this message's type. */
    Object zze();
}

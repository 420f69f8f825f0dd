// Stand-in for protobuf-lite's MessageInfoFactory under its R8 name.
package com.google.android.gms.internal.auth;

public interface b4_2 {
    /** Whether this factory gives message info for the type. */
    boolean b(Class type);

    a4_2 a(Class type);
}

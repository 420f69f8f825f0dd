// Stand-in for protobuf-lite's FieldSet under its R8 name: only the type and its static c are used.
package com.google.android.gms.internal.auth;

public final class b3_2 {
    public static int c;
}

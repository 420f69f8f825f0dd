// Stand-in for protobuf-lite's UnknownFieldSetLite under its R8 name: a count of unknown fields,
// their tags and their values.
package com.google.android.gms.internal.auth;

public final class a5_2 {
    public int a;
    public int[] b = new int[0];
    public Object[] c = new Object[0];
}

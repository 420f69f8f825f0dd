// Stand-in for protobuf-lite's MessageInfo under its R8 name: only the type is used.
package com.google.android.gms.internal.auth;

public interface a4_2 {}

// Stand-in for a protobuf-lite generated message type (auth-base) under its R8 name.
package com.google.android.gms.internal.auth;

public abstract class q5_2 extends g3_2 {}

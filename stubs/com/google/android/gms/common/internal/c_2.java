// Stand-in for Play services' ClientSettings under its R8 name: only the type is used.
package com.google.android.gms.common.internal;

public final class c_2 {}

// Stand-in for Play services' OnConnectionFailedListener under its R8 name: only the type is used.
package com.google.android.gms.common.api.internal;

public interface j_2 {}

// Stand-in for Play services' Result (com.google.android.gms.common.api.Result) under its R8 name:
// only the type is used.
package com.google.android.gms.common.api;

public interface m_2 {}

// Stand-in for Play services' GoogleApiClient (com.google.android.gms.common.api.GoogleApiClient)
// under its R8 name: only the type is used.
package com.google.android.gms.common.api;

public interface h_2 {}

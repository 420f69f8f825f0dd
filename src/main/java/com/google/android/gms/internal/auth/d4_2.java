/*
 * Contract for objects that hand back a g3_2 through zze.
 */
package com.google.android.gms.internal.auth;

public interface d4_2 {

    g3_2 zze();
}

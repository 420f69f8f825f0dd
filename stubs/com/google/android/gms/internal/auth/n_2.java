// Stand-in for the work-account service's GmsClient (auth-base) under its R8 name.
package com.google.android.gms.internal.auth;

public class n_2 extends g0_2 {}

// Stand-in for a Play services request parcelable (auth-base) under its R8 name: only the type is
// used.
package com.google.android.gms.internal.auth;

import android.os.Parcelable;

public interface w0_2 extends Parcelable {}

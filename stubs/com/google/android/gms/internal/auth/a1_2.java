// Stand-in for Play services' parcel helper (auth-base zzc) under its R8 name; it hands on to the
// real class.
package com.google.android.gms.internal.auth;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class a1_2 {
    /** Writes a parcelable behind a presence flag: 0 for null, else 1 and the parcelable. */
    public static void c(Parcel parcel, Parcelable value) {
        zzc.zzc(parcel, value);
    }

    public static void d(Parcel parcel, IBinder binder) {
        parcel.writeStrongBinder(binder);
    }
}

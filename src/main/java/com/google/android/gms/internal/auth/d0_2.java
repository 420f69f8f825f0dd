/*
 * Safe-parcel value that pairs a string with a PendingIntent and fixes its version field at 1.
 * e0_2 reads back what writeToParcel writes here.
 */
package com.google.android.gms.internal.auth;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import app.net.ParcelUtils;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class d0_2 extends AbstractSafeParcelable {
    public static final Parcelable.Creator<d0_2> CREATOR = new e0_2();
    public final int a;
    public final String b;
    public final PendingIntent c;

    public d0_2(String str, PendingIntent pendingIntent) {
        this.a = 1;
        com.google.android.gms.common.internal.n_2.g(str);
        this.b = str;
        com.google.android.gms.common.internal.n_2.g(pendingIntent);
        this.c = pendingIntent;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // Field ids 1, 2 and 3 must match the cases in e0_2. The returned header position is kept
        // so finishObjectHeader can close the object opened here.
        int header = ParcelUtils.writeObjectHeader(parcel, 20293);
        // The int version field uses a small header that declares a 4-byte payload.
        ParcelUtils.writeSmallHeader(parcel, 1, 4);
        parcel.writeInt(this.a);
        ParcelUtils.writeString(parcel, 2, this.b, false);
        ParcelUtils.writeParcelable(parcel, 3, this.c, i, false);
        ParcelUtils.finishObjectHeader(parcel, header);
    }
}

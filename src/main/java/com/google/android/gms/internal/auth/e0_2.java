/*
 * Rebuilds a d0_2 from a parcel by walking safe-parcel fields until the object's end offset. Field
 * 1, the version, is read and dropped because d0_2's constructor sets it to 1. Fields 2 and 3 fill
 * the string and the PendingIntent, and unknown ids are skipped.
 */
package com.google.android.gms.internal.auth;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class e0_2 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        String name = null;
        PendingIntent pendingIntent = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // The char cast keeps the low 16 bits of the field header, which hold the field id.
            // For example, header 0x00040001 gives id 1.
            switch ((char) readInt) {
                case 1:
                    SafeParcelReader.readInt(parcel, readInt);
                    break;
                case 2:
                    name = SafeParcelReader.createString(parcel, readInt);
                    break;
                case 3:
                    pendingIntent = SafeParcelReader.createParcelable(parcel, readInt, PendingIntent.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        // Throws if the reads did not stop exactly at the recorded end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // A field missing from the parcel reaches d0_2 as null.
        return new d0_2(name, pendingIntent);
    }

    @Override
    public final Object[] newArray(int i) {
        return new d0_2[i];
    }
}

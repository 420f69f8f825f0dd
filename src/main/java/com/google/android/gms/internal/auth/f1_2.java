/*
 * Field a holds either a w0_2 request or an h1 source, depending on which constructor was used.
 * accept casts it to w0_2 and sends it to the auth service as transaction code 2, with an h6
 * callback completing the task. a() casts it to h1 and loads a string map from a content query.
 * Calling the method that does not match the constructor throws ClassCastException.
 */
package com.google.android.gms.internal.auth;

import android.database.Cursor;
import android.os.Parcel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import androidx.collection.ArrayMap;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class f1_2 implements com.google.android.gms.common.api.internal.n_2 {
    public final Object a;

    public f1_2(c_2 apiClient, w0_2 request) {
        this.a = request;
    }

    @Override
    public final void accept(Object client, Object completion) throws android.os.RemoteException {
        w0_2 request = (w0_2) this.a;
        x5_2 authClient = (x5_2) client;
        TaskCompletionSource taskSource = (TaskCompletionSource) completion;
        c6_2 service = (c6_2) authClient.getService();
        h6 callback = new h6(taskSource);
        Parcel parcel = service.zza();
        a1_2.d(parcel, callback);
        a1_2.c(parcel, request);
        service.zzc(2, parcel);
    }

    public f1_2(h1 source) {
        this.a = source;
    }


    /**
     * Reads the key/value rows of the query into a map.
     */
    public Object a() {
        h1 source = (h1) this.a;
        // Queries source.b with projection h1.h and no selection or sort order. Column 0 is read
        // as the key and column 1 as the value.
        Cursor query = source.a.query(source.b, h1.h, null, null, null);
        if (query == null) {
            // A null cursor yields the shared immutable empty map.
            return Collections.EMPTY_MAP;
        }
        Map unsynchronizedArrayMap;

        try {
            int count = query.getCount();
            if (count == 0) {
                // An empty result also returns the immutable empty map, and the finally block
                // still closes the cursor.
                unsynchronizedArrayMap = Collections.EMPTY_MAP;
                return unsynchronizedArrayMap;
            }
            // Up to 256 rows use an ArrayMap. Larger counts use a HashMap sized to count with load
            // factor 1.0, so filling it never resizes.
            if (count <= 256) {
                unsynchronizedArrayMap = new ArrayMap(count);
            } else {
                unsynchronizedArrayMap = new HashMap(count, 1.0f);
            }
            while (query.moveToNext()) {
                // When a key repeats, the value from the last row wins.
                unsynchronizedArrayMap.put(query.getString(0), query.getString(1));
            }

        } finally {
            // Because the close sits in finally, it also runs on the early empty return and when a
            // read throws.
            query.close();
        }
        return unsynchronizedArrayMap;
    }
}

package com.google.android.gms.internal.auth;

import android.os.Parcel;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class e2_2 implements c2_2, com.google.android.gms.common.api.internal.n_2 {
    /**
     * A shared instance; MemoizingSupplier swaps it in as its delegate to mark a value as already
     * computed.
     */
    public static final e2_2 a = new e2_2();

    @Override
    final public void accept(Object client, Object completion) throws android.os.RemoteException {
        g0_2 serviceClient = (g0_2) client;
        TaskCompletionSource taskSource = (TaskCompletionSource) completion;
        n0_2 callback = new n0_2(taskSource);
        j0_2 service = (j0_2) serviceClient.getService();
        Parcel parcel = service.zza();
        a1_2.d(parcel, callback);
        // Call code 3 carries only the callback.
        service.zzc(3, parcel);
    }

    @Override
    public final Object D() {
        // Never supplies a value; MemoizingSupplier checks for this instance before it would call
        // D.
        throw new IllegalStateException();
    }

}

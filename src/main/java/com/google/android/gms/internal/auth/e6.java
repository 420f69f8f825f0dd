/*
 * Remote call that sends an AccountChangeEventsRequest to the auth service as transaction code 4.
 * A j6 callback completes the caller's task.
 */
package com.google.android.gms.internal.auth;

import android.os.Parcel;

import com.google.android.gms.auth.AccountChangeEventsRequest;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class e6 implements com.google.android.gms.common.api.internal.n_2 {
    public final AccountChangeEventsRequest a;

    public e6(c_2 apiClient, AccountChangeEventsRequest accountChangeEventsRequest) {
        this.a = accountChangeEventsRequest;
    }

    @Override
    public final void accept(Object client, Object completion) throws android.os.RemoteException {
        x5_2 authClient = (x5_2) client;
        TaskCompletionSource taskSource = (TaskCompletionSource) completion;
        j6 callback = new j6(taskSource);
        c6_2 service = (c6_2) authClient.getService();
        // The callback binder is written first and the request second. Together they make up the
        // whole argument list of transaction 4.
        Parcel parcel = service.zza();
        a1_2.d(parcel, callback);
        a1_2.c(parcel, this.a);
        service.zzc(4, parcel);
    }
}

/*
 * Remote call that sends an account, a string and a Bundle to the auth service as transaction code
 * 1. A g6 callback completes the caller's task.
 */
package com.google.android.gms.internal.auth;

import android.accounts.Account;
import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class d6_2 implements com.google.android.gms.common.api.internal.n_2 {
    public final Account a;
    public final Bundle c;
    public final String b;

    public d6_2(c_2 apiClient, Account account, String str, Bundle bundle) {
        this.a = account;
        this.b = str;
        this.c = bundle;
    }

    @Override
    public final void accept(Object client, Object completion) throws android.os.RemoteException {
        x5_2 authClient = (x5_2) client;
        TaskCompletionSource taskSource = (TaskCompletionSource) completion;
        c6_2 service = (c6_2) authClient.getService();
        g6 callback = new g6(taskSource);
        // The callback binder, the account, the string and the bundle are written in that order,
        // which sets the argument layout of transaction 1. Reordering these writes changes what
        // the service receives.
        Parcel parcel = service.zza();
        a1_2.d(parcel, callback);
        a1_2.c(parcel, this.a);
        parcel.writeString(this.b);
        a1_2.c(parcel, this.c);
        service.zzc(1, parcel);
    }
}

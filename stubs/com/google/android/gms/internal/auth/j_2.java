// Stand-in for WorkAccount's AddAccountResult (auth-base) under its R8 name: a status and the
// account added.
package com.google.android.gms.internal.auth;

import android.accounts.Account;

import com.google.android.gms.common.api.Status;

public final class j_2 {
    public final Status a;
    public final Account b;

    public j_2(Status status, Account account) {
        this.a = status;
        this.b = account;
    }
}

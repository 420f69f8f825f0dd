package com.google.android.gms.internal.auth;

import android.accounts.Account;

import com.google.android.gms.common.api.Status;

public final class e_2 extends i_2 {
    public final f_2 a;

    public e_2(f_2 resultHolder) {
        this.a = resultHolder;
    }

    @Override
    public final void zzb(Account account) {
        // A null account gives status m_2.a instead of Status.RESULT_SUCCESS, still paired with the
        // null account.
        this.a.setResult(new j_2(account != null ? Status.RESULT_SUCCESS : m_2.a, account));
    }
}

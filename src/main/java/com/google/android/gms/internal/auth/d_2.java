/*
 * Api call that passes its boolean flag to the account service through zzf and then reports
 * success. doExecute sets a k_2 carrying RESULT_SUCCESS only after zzf returns. createFailedResult
 * wraps any failure Status in the same k_2 type.
 */
package com.google.android.gms.internal.auth;

import com.google.android.gms.auth.account.zze;
import com.google.android.gms.common.api.Status;

public final class d_2 extends com.google.android.gms.common.api.internal.c_2 {
    public final boolean a;

    public d_2(com.google.android.gms.common.api.a_2 api, com.google.android.gms.common.api.h_2 googleApiClient, boolean value) {
        super(api, googleApiClient);
        this.a = value;
    }

    @Override
    public final void setResult(Object obj) {
        // Casts the untyped result to m_2 so that the typed setResult overload handles it.
        setResult((com.google.android.gms.common.api.m_2) obj);
    }

    @Override
    public final void doExecute(com.google.android.gms.common.api.a_2.b_2 anyClient) throws android.os.RemoteException {
        ((zze) ((n_2) anyClient).getService()).zzf(this.a);
        setResult((com.google.android.gms.common.api.m_2) new k_2(Status.RESULT_SUCCESS));
    }

    @Override
    public final com.google.android.gms.common.api.m_2 createFailedResult(Status status) {
        return new k_2(status);
    }
}

// Stand-in for Play services' BaseImplementation.ApiMethodImpl under its R8 name: an API call run
// on a client, which holds the result it is given. Play services cannot be bound here, so nothing
// runs it.
package com.google.android.gms.common.api.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.api.h_2;
import com.google.android.gms.common.api.m_2;
import com.google.android.gms.internal.auth.f_2;

public abstract class c_2 implements f_2 {
    public m_2 result;

    public c_2(a_2 api, h_2 googleApiClient) {}

    public final void setResult(m_2 result) {
        this.result = result;
    }

    public abstract void doExecute(a_2.b_2 client) throws RemoteException;

    public abstract m_2 createFailedResult(Status status);
}

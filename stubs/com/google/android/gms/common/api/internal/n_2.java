// Stand-in for Play services' RemoteCall under its R8 name; it hands on to the real interface
// (accept(client, completion) throws RemoteException).
package com.google.android.gms.common.api.internal;

public interface n_2 extends RemoteCall<Object, Object> {}

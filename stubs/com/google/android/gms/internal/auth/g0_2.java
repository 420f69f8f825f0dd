// Stand-in for Play services' GmsClient under its R8 name: the client of a Play services service.
// Play services cannot be bound here, so a client never connects, and getService() throws as the
// real one does before it is connected.
package com.google.android.gms.internal.auth;

import android.os.IInterface;

public class g0_2 {
    public IInterface getService() {
        throw new IllegalStateException("Not connected.");
    }
}

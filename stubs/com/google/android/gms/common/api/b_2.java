// Stand-in for Play services' ApiException under its R8 name; it hands on to the real class.
package com.google.android.gms.common.api;

public class b_2 extends ApiException {
    public b_2(Status status) {
        super(status);
    }
}

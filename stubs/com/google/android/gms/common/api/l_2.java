// Stand-in for Play services' ResolvableApiException under its R8 name: an ApiException whose
// status carries a resolution.
package com.google.android.gms.common.api;

public class l_2 extends b_2 {
    public l_2(Status status) {
        super(status);
    }
}

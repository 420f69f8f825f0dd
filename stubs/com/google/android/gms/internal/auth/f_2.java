// Stand-in for Play services' BaseImplementation.ResultHolder under its R8 name.
package com.google.android.gms.internal.auth;

public interface f_2 {
    void setResult(Object result);
}

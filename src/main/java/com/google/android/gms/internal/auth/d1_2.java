/*
 * Static shared state: a UserManager reference and a volatile flag.
 */
package com.google.android.gms.internal.auth;

import android.os.UserManager;

public final class d1_2 {

    public static volatile boolean b;

    public static UserManager a;

}

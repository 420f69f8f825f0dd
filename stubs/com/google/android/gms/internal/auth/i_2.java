// Stand-in for the IWorkAccountCallback binder stub (auth-base) under its R8 name.
package com.google.android.gms.internal.auth;

import android.accounts.Account;
import android.os.Binder;

public abstract class i_2 extends Binder {
    /** Called with the account that was added, or null. */
    public abstract void zzb(Account account);
}

// Stand-in for WorkAccount's status constants (auth-base) under their R8 name: the status of an
// account that could not be added.
package com.google.android.gms.internal.auth;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public final class m_2 {
    public static final Status a = new Status(CommonStatusCodes.ERROR);
}

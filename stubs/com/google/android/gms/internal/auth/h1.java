// Stand-in for phenotype's content-provider flag loader (auth-base) under its R8 name: where the
// key/value rows are read from.
package com.google.android.gms.internal.auth;

import android.content.ContentResolver;
import android.net.Uri;

public final class h1 {
    /** The columns read: key, then value. */
    public static final String[] h = {"key", "value"};
    public final ContentResolver a;
    public final Uri b;

    public h1(ContentResolver resolver, Uri uri) {
        this.a = resolver;
        this.b = uri;
    }
}

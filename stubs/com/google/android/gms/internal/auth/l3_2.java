// Stand-in for protobuf-lite's Internal under its R8 name: the charset of string fields.
package com.google.android.gms.internal.auth;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class l3_2 {
    public static final Charset a = StandardCharsets.UTF_8;
}

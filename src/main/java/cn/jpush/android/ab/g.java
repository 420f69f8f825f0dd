/*
 * c logs a warning under the tag, made of the prefix and the exception's toString; a joins three
 * strings.
 */
package cn.jpush.android.ab;

import android.util.Log;

/**
 * Shared log and string helpers.
 */
public final class g {

    public static void c(String prefix, String tag, Exception e) {
        // Logs a warning such as "cue: java.lang.IllegalStateException: ..." under the tag.
        Log.w(tag, prefix + e);
    }

    public static String a(String a, String b, String c) {
        return a + b + c;
    }
}

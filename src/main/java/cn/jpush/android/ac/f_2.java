/*
 * a returns its three arguments concatenated in order, with null shown as "null".
 */
package cn.jpush.android.ac;

/**
 * Shared string helper.
 */
public final class f_2 {

    public static String a(String a, String b, String c) {
        return a + b + c;
    }
}

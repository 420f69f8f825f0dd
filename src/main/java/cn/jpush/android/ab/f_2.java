/*
 * a returns the two strings joined with +, so a null argument prints as "null".
 */
package cn.jpush.android.ab;

/**
 * Shared string helper.
 */
public final class f_2 {

    public static String a(String a, String b) {
        return a + b;
    }
}

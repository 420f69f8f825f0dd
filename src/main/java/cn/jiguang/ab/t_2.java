/*
 * b appends four strings in order to the caller's builder and returns nothing.
 */
package cn.jiguang.ab;

/**
 * Shared string-builder helper.
 */
public final class t_2 {

    public static void b(StringBuilder builder, String a, String b, String c, String d) {
        builder.append(a).append(b).append(c).append(d);
    }
}

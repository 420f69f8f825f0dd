/*
 * b concatenates five strings in argument order into a new StringBuilder and returns it for
 * further appends.
 */
package cn.jiguang.ab;

/**
 * The call engine's clock instance, and a shared string-builder helper.
 */
public final class s_2 {

    public static StringBuilder b(String a, String b, String c, String d, String e) {
        return new StringBuilder().append(a).append(b).append(c).append(d).append(e);
    }
}

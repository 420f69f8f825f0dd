/*
 * Holds one static method, h, whose body is empty.
 */
package cn.jiguang.commons.a;

/**
 * Every method here has an empty body, so a call changes no state.
 */
public final class g0_2 {

    public static void h() {
    }
}

/*
 * Holds two static methods with empty bodies, so calling either one has no effect.
 */
package androidx.credentials;

public final class n_2 {

    public static void g() {
    }

    public static void i() {
    }
}

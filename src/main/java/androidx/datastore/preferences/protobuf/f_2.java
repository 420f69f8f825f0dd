package androidx.datastore.preferences.protobuf;

/**
 * Shared string-builder helpers.
 */
public final class f_2 {

    public static StringBuilder f(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    public static StringBuilder d(int value, String prefix, String suffix) {
        // d(1, "visible=", " fg=") starts "visible=1 fg=".
        return new StringBuilder(prefix).append(value).append(suffix);
    }
}

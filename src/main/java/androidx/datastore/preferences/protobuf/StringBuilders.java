/*
 * Starts a StringBuilder that already holds three parts, so the caller can keep appending to it.
 */
package androidx.datastore.preferences.protobuf;

/**
 * Shared string-builder helpers.
 */
public final class StringBuilders {

    /**
     * of("a", "b", "c") starts "abc"; the parts are appended in argument order.
     */
    public static StringBuilder of(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    public static StringBuilder ofInt(int value, String prefix, String suffix) {
        // ofInt(1, "visible=", " fg=") starts "visible=1 fg=".
        return new StringBuilder(prefix).append(value).append(suffix);
    }
}

package cn.jiguang.a;

import com.getcapacitor.PluginCall;

/**
 * Shared plugin-error and string helpers.
 */
public final class b_2 {

    public static void b(Exception e, StringBuilder message, PluginCall call) {
        // Rejects with the caller's prefix and the exception message, e.g. "download failed: ...".
        call.reject(message.append(e.getMessage()).toString());
    }

    public static String a(int value, String prefix) {
        return prefix + value;
    }
}

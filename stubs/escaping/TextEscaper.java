// Stand-in for protobuf-lite's TextFormatEscaper under the name MessageTextPrinter uses: bytes as
// the content of a quoted text-format string.
package escaping;

import com.google.android.gms.internal.auth.t2_2;

public final class TextEscaper {
    /**
     * Printable ASCII stays as it is, except quotes and backslash; control characters get C escapes
     * and every other byte a three-digit octal escape, e.g. 0xFF gives \377.
     */
    public static String escapeBytes(t2_2 bytes) {
        StringBuilder sb = new StringBuilder(bytes.a.length);
        for (byte b : bytes.a) {
            int escape = "\007\b\f\n\r\t\013\\'\"".indexOf(b);
            if (escape >= 0) {
                sb.append('\\').append("abfnrtv\\'\"".charAt(escape));
            } else if (b >= 0x20 && b <= 0x7e) {
                sb.append((char) b);
            } else {
                sb.append('\\').append((b >>> 6) & 3).append((b >>> 3) & 7).append(b & 7);
            }
        }
        return sb.toString();
    }
}

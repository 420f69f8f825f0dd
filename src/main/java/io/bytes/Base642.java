package io.bytes;

/**
 * Holds the standard base64 alphabet as bytes.
 *
 * @see ByteString
 */
public final class Base642 {

    public final static byte[] STANDARD_ALPHABET;

    static {
        ByteString empty = ByteString.EMPTY;
        // Index i holds the byte for the 6-bit value i; for example, 0 gives 'A' and 63 gives '/'.
        STANDARD_ALPHABET = ByteString.Companion.fromString(
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/").data;
        // The URL-safe alphabet is built as well, but its bytes are not kept.
        ByteString.Companion.fromString(
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_");
    }
}

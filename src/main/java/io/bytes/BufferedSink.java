package io.bytes;

import java.nio.channels.WritableByteChannel;

/**
 * A sink with an internal {@link Buffer buffer} and helpers to write typed
 * values to it.
 */
public interface BufferedSink extends Sink, WritableByteChannel {

    /**
     * Returns this sink's internal buffer.
     */
    Buffer buffer();

    /**
     * Flushes this sink.
     */
    @Override
    void flush();

    /**
     * Emits the buffered data of this sink.
     */
    BufferedSink emit();

    /**
     * Emits the completed segments of this sink's buffer.
     */
    BufferedSink emitCompleteSegments();

    /**
     * Writes a {@link ByteString sequence} of bytes.
     */
    BufferedSink write(ByteString byteString);

    /**
     * Writes all data of {@code source} to this sink and returns the number
     * of bytes written.
     */
    long writeAll(Source source);

    /**
     * Writes the bytes of {@code source} to this sink.
     */
    BufferedSink write(byte[] source);

    /**
     * Writes {@code byteCount} bytes of {@code source}, starting at
     * {@code offset}, to this sink.
     */
    BufferedSink write(byte[] source, int offset, int byteCount);

    /**
     * Writes a byte to the sink.
     */
    BufferedSink writeByte(int b);

    /**
     * Writes a short to the sink.
     */
    BufferedSink writeShort(int s);

    /**
     * Writes an integer to the sink.
     */
    BufferedSink writeInt(int i);

    /**
     * Writes a long to the sink.
     */
    BufferedSink writeDecimalLong(long v);

    /**
     * Writes a long to the sink in hexadecimal form.
     */
    BufferedSink writeHexadecimalUnsignedLong(long v);

    /**
     * Writes an UTF8 string to the sink.
     */
    BufferedSink writeUtf8(String string);
}
